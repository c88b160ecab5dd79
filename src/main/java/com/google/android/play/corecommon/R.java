package com.google.android.play.corecommon;

public final class R {

  /** Styles declared in Play Core. */
  public static final class style {
    public static final int Theme_PlayCore_Transparent = 2131952262;

    private style() {}
  }

  private R() {}
}
