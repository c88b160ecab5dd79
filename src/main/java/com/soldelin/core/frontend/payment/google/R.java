package com.soldelin.core.frontend.payment.google;

public final class R {

  private R() {}
}
