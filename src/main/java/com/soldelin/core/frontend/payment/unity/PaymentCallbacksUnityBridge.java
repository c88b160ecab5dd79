/*
 * Forwards each payment callback to a Unity game object: every event maps to a fixed Unity method
 * name, and its argument is serialized to JSON and sent as the single string payload. The target
 * object name comes from setListenerObject, which PaymentServiceUnityBridge.initialize calls
 * before the payment service starts. Events without data send an empty string, and failures that
 * carry both an error and a purchase are wrapped into one PaymentPurchaseError. Exceptions from
 * serialization or sending are caught and logged, so they do not reach the code that invoked the
 * callback.
 */
package com.soldelin.core.frontend.payment.unity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldelin.core.frontend.payment.LocalLogger;
import com.soldelin.core.frontend.payment.callbacks.PaymentCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.json.GsonEnumToIntTypeAdapter;
import com.soldelin.core.frontend.payment.unity.data.PaymentPurchaseError;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class PaymentCallbacksUnityBridge implements PaymentCallbacks
{
  private static final LocalLogger logger = new LocalLogger("PaymentCallbacksUnityBridge");

  // =========================================================================

  private String listenerObject;

  /**
   * Package-private so that only the service bridge in this package sets the target; it stores the
   * Unity game object name used by every later send.
   */
  void setListenerObject(String listenerObject)
  {
    this.listenerObject = listenerObject;
  }

  /**
   * Serializes message with Gson, using the registered enum adapter factory, and hands the result
   * to UnityPlayer.UnitySendMessage, which calls the named method on listenerObject with that
   * string.
   */
  private void sendMessageToUnity(String method, Object message)
  {
    if (this.listenerObject == null)
    {
      logger.error("SendMessageToUnity - not listener Game Object found");
    }

    if (message == null)
    {
      // A null message becomes an empty string rather than the JSON text null, so no-argument
      // events arrive in Unity with an empty payload.
      UnityPlayer.UnitySendMessage(this.listenerObject, method, "");
      return;
    }

    try
    {
      // A fresh Gson is built on each send; it keeps no state between callbacks.
      Gson gson = new GsonBuilder()
          .registerTypeAdapterFactory(GsonEnumToIntTypeAdapter.ENUM_FACTORY)
          .create();

      String serializedMessage = gson.toJson(message);

      UnityPlayer.UnitySendMessage(this.listenerObject, method, serializedMessage);
    }
    catch (Exception e)
    {
      logger.error("SendMessageToUnity to '" + method + "' with Exception: " + e.getLocalizedMessage());
    }
  }

  // =========================================================================

  @Override
  public void onInitializationSuccess()
  {
    // Each string is the name of the method Unity invokes on the listener object, so changing one
    // here requires the same change in the receiving Unity script.
    this.sendMessageToUnity("Payment_Unity_OnInitializationSuccess", null);
  }

  @Override
  public void onInitializationFailed(PaymentError error)
  {
    this.sendMessageToUnity("Payment_Unity_OnInitializationFailed", error);
  }

  @Override
  public void onConnectSuccess()
  {
    this.sendMessageToUnity("Payment_Unity_OnConnectSuccess", null);
  }

  @Override
  public void onConnectFailed(PaymentError error)
  {
    this.sendMessageToUnity("Payment_Unity_OnConnectFailed", error);
  }

  @Override
  public void onProductsRequestSuccess(List<PaymentProduct> products)
  {
    // The products list is sent as one JSON array, one element per PaymentProduct.
    this.sendMessageToUnity("Payment_Unity_OnProductRequestSuccess", products);
  }

  @Override
  public void onProductsRequestFailed(PaymentError error)
  {
    this.sendMessageToUnity("Payment_Unity_OnProductRequestFailed", error);
  }

  @Override
  public void onProductsRequestMismatch(List<String> identifiers)
  {
    // The identifiers arrive in Unity as a JSON string array, for example ["coins_100","gems_5"].
    this.sendMessageToUnity("Payment_Unity_OnProductRequestMismatch", identifiers);
  }

  @Override
  public void onPendingPurchasesRequestSuccess(List<PaymentPurchase> purchases)
  {
    this.sendMessageToUnity("Payment_Unity_OnRequestPendingPurchaseSuccess", purchases);
  }

  @Override
  public void onPendingPurchasesRequestFailed(PaymentError errorData)
  {
    this.sendMessageToUnity("Payment_Unity_OnRequestPendingPurchaseFailed", errorData);
  }

  @Override
  public void onExternalPurchasesFound(List<PaymentPurchase> purchases)
  {
    this.sendMessageToUnity("Payment_Unity_OnExternalPurchasesFound", purchases);
  }

  @Override
  public void onContinuePendingPurchasesFinished()
  {
    this.sendMessageToUnity("Payment_Unity_OnContinuePendingPurchaseFinished", null);
  }

  @Override
  public void onPurchaseSubmittedToWallet(PaymentPurchase purchase)
  {
    this.sendMessageToUnity("Payment_Unity_OnPurchaseSubmittedToWallet", purchase);
  }

  @Override
  public void onPurchaseCancelled(PaymentPurchase purchase)
  {
    this.sendMessageToUnity("Payment_Unity_OnPurchaseCancelled", purchase);
  }

  @Override
  public void onPurchaseFailed(PaymentError error, PaymentPurchase purchase)
  {
    // UnitySendMessage carries only one string, so the error and the purchase are combined into a
    // single object and serialized together.
    PaymentPurchaseError errorData = new PaymentPurchaseError(error, purchase);

    this.sendMessageToUnity("Payment_Unity_OnPurchaseFailed", errorData);
  }

  @Override
  public void onPurchasePending(PaymentPurchase purchase)
  {
    this.sendMessageToUnity("Payment_Unity_OnPurchasePending", purchase);
  }

  @Override
  public void onConsumeSuccess(PaymentPurchase purchase)
  {
    this.sendMessageToUnity("Payment_Unity_OnConsumeSuccess", purchase);
  }

  @Override
  public void onConsumeFailed(PaymentError error, PaymentPurchase purchase)
  {
    // Built the same way as the purchase failure payload, with the consume error paired with its
    // purchase.
    PaymentPurchaseError errorData = new PaymentPurchaseError(error, purchase);

    this.sendMessageToUnity("Payment_Unity_OnConsumeFailed", errorData);
  }
}
