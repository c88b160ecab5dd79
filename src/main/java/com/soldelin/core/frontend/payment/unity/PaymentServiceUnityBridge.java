/*
 * Exposes payment operations to Unity through string and primitive arguments, decoding JSON inputs
 * with Gson into PaymentConfig, PaymentPurchase, PaymentProduct or List<String> before calling
 * PaymentService. The public constructor installs a UnityLogger and a PaymentCallbacksUnityBridge,
 * and initialize then creates the PaymentService on the current Unity activity and points the
 * callbacks at the named listener object. Most request methods report a missing service, a JSON
 * parse failure or an exception from the service through the matching failure callback instead of
 * throwing. Some query methods return defaults (false, "unknown" or an empty string) when
 * initialize has not run. One GsonBuilder is shared across calls, so the naming policy that
 * connect sets carries over to every later decode.
 */
package com.soldelin.core.frontend.payment.unity;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldelin.core.frontend.logging.Logger;
import com.soldelin.core.frontend.payment.Loca;
import com.soldelin.core.frontend.payment.PaymentService;
import com.soldelin.core.frontend.payment.callbacks.PaymentCallbacks;
import com.soldelin.core.frontend.payment.data.PaymentConfig;
import com.soldelin.core.frontend.payment.data.PaymentError;
import com.soldelin.core.frontend.payment.data.PaymentProduct;
import com.soldelin.core.frontend.payment.data.PaymentPurchase;
import com.soldelin.core.frontend.payment.enums.ErrorCodes;
import com.soldelin.core.frontend.payment.json.GsonEnumToIntTypeAdapter;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;
import com.soldelin.core.frontend.payment.unity.log.UnityLogger;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Type;
import java.util.List;

@SuppressWarnings("unused") //public API
public class PaymentServiceUnityBridge
{

  /**
   * Fixed message texts placed in PaymentError descriptions, sometimes with exception details
   * appended.
   */
  private static final String NO_CONFIG_STR = "no payment configuration was provided.";
  private static final String CALL_ERROR_STR = "unexpected error during ";
  private static final String JSON_PARSING_ERROR_STR = "json parsing error: ";
  private static final String NOT_INITIALIZED_WARNING = "Service not initialized.";

  private PaymentService paymentService;

  /**
   * GsonBuilder is mutable and each create() reflects its current settings, so changes made in one
   * method affect Gson instances created later in others.
   */
  private final GsonBuilder jsonBuilder;
  private final PaymentCallbacks callbacks;


  /**
   * Lets a PaymentService and callbacks be supplied directly, without installing a logger;
   * initialize casts callbacks to PaymentCallbacksUnityBridge and throws ClassCastException for
   * any other PaymentCallbacks type.
   */
  PaymentServiceUnityBridge(PaymentService paymentService, PaymentCallbacks callbacks)
  {
    this.jsonBuilder = new GsonBuilder()
        .registerTypeAdapterFactory(GsonEnumToIntTypeAdapter.ENUM_FACTORY);
    this.paymentService = paymentService;
    this.callbacks = callbacks;
  }

  /**
   * paymentService stays null until initialize is called, which the null guards in the other
   * methods check.
   */
  public PaymentServiceUnityBridge()
  {
    Logger.setLogger(new UnityLogger());
    this.callbacks = new PaymentCallbacksUnityBridge();

    this.jsonBuilder = new GsonBuilder()
        .registerTypeAdapterFactory(GsonEnumToIntTypeAdapter.ENUM_FACTORY);
  }

  public void initialize(String unityListener)
  {
    // Each call replaces any previously created PaymentService with a new one that shares the same
    // callbacks object.
    this.paymentService = new PaymentService(
        UnityPlayer.currentActivity,
        this.callbacks,
        new PaymentSessionApi());
    ((PaymentCallbacksUnityBridge) this.callbacks).setListenerObject(unityListener);
    // The listener name is set first, so a callback raised during initialization already has a
    // Unity target.
    this.paymentService.initialize();
  }

  /**
   * Same sequence as initialize(String), with storeName also passed to the PaymentService
   * constructor.
   */
  public void initialize(String unityListener, String storeName)
  {
    this.paymentService = new PaymentService(
        UnityPlayer.currentActivity,
        this.callbacks,
        new PaymentSessionApi(),
        storeName);
    ((PaymentCallbacksUnityBridge) this.callbacks).setListenerObject(unityListener);
    this.paymentService.initialize();
  }

  public void setLocale(String locale)
  {
    Loca.setLocale(locale);
  }

  /**
   * Checks initialization, decodes the config, rejects a null result, then connects; each failure
   * ends in onConnectFailed and returns without trying the later steps.
   */
  public void connect(String configJSON)
  {
    PaymentError error;
    PaymentConfig config;

    if (this.paymentService == null)
    {
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING);
      this.callbacks.onConnectFailed(error);
      return;
    }

    try
    {
      // UPPER_CAMEL_CASE maps a Java field such as productIdentifier to the JSON key
      // ProductIdentifier; because this modifies the shared builder, requestProducts, purchase,
      // consume and resolveExternalPurchase decode with the same policy after connect has run.
      Gson gson = this.jsonBuilder
          .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
          .create();
      config = gson.fromJson(configJSON, PaymentConfig.class);
    }
    catch (Exception e)
    {
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage());

      this.callbacks.onConnectFailed(error);
      return;
    }

    // Gson returns null for null or empty input, so that case is reported as an invalid
    // configuration rather than as a parse error.
    if (config == null)
    {
      error = new PaymentError(ErrorCodes.PaymentConfigurationInvalidError, NO_CONFIG_STR);
      this.callbacks.onConnectFailed(error);
      return;
    }

    try
    {
      this.paymentService.connect(config);
    }
    catch (Exception e)
    {
      // Only exceptions thrown synchronously by connect are caught here; failures reported later
      // by the service arrive through the callbacks.
      error = new PaymentError(ErrorCodes.PaymentUnknownError, describeCallError("connect", e));
      this.callbacks.onConnectFailed(error);
    }
  }

  public void disconnect()
  {
    if (this.paymentService == null)
    {
      return;
    }

    this.paymentService.disconnect();
  }

  public boolean isConnected()
  {
    if (this.paymentService == null)
    {
      return false;
    }

    return this.paymentService.isConnected();
  }

  public String getProviderName()
  {
    if (this.paymentService == null)
    {
      return "unknown";
    }
    return this.paymentService.getProviderName();
  }

  /**
   * Requires initialize to have run first, since paymentService is used directly.
   */
  public boolean isDirectToCustomerOptionAllowed()
  {
    return paymentService.isDirectToCustomerOptionAllowed();
  }

  /**
   * Requires initialize to have run first, since paymentService is used directly.
   */
  public String getStoreCountryCode()
  {
    return paymentService.getStoreCountryCode();
  }

  public void requestProducts(String productsJSON)
  {
    PaymentError error;

    if (this.paymentService == null)
    {
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING);
      this.callbacks.onProductsRequestFailed(error);
      return;
    }

    List<String> products;

    try
    {
      Gson gson = this.jsonBuilder.create();
      // The anonymous TypeToken subclass keeps the generic List<String> type for Gson, so input
      // such as ["coins_100","gems_5"] decodes to a list of two identifiers.
      Type productsType = new TypeToken<List<String>>()
      {
      }.getType();
      products = gson.fromJson(productsJSON, productsType);
    }
    catch (Exception e)
    {
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage());

      this.callbacks.onProductsRequestFailed(error);
      return;
    }

    try
    {
      this.paymentService.requestProducts(products);
    }
    catch (Exception e)
    {
      error = new PaymentError(ErrorCodes.PaymentUnknownError, describeCallError("requestProducts", e));
      this.callbacks.onProductsRequestFailed(error);
    }
  }

  /**
   * Same as purchase with a null replacedProductJSON.
   */
  public void purchase(String purchaseJSON)
  {
    purchase(purchaseJSON, null);
  }

  /**
   * When replacedProductJSON is non-null, it is read as PaymentProduct JSON and only its product identifier
   * is passed to the service. Failures raised before a purchase is parsed report an empty
   * PaymentPurchase, so the callback never receives a null purchase.
   */
  public void purchase(String purchaseJSON, String replacedProductJSON)
  {
    PaymentError error;

    if (this.paymentService == null)
    {
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING);
      // An empty PaymentPurchase stands in because no purchase has been parsed yet.
      this.callbacks.onPurchaseFailed(error, new PaymentPurchase());
      return;
    }

    PaymentPurchase purchase;
    PaymentProduct product;

    try
    {
      Gson gson = this.jsonBuilder.create();
      purchase = gson.fromJson(purchaseJSON, PaymentPurchase.class);
    }
    catch (Exception e)
    {
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage());

      this.callbacks.onPurchaseFailed(error, new PaymentPurchase());
      return;
    }

    // Without a replaced product this is a plain purchase; otherwise the replaced product is
    // decoded and its identifier goes to the two-argument service call.
    if (replacedProductJSON == null)
    {
      try
      {
        this.paymentService.purchase(purchase);
      }
      catch (Exception e)
      {
        error = new PaymentError(ErrorCodes.PaymentUnknownError, describeCallError("purchase", e));
        // Once parsing has succeeded, the parsed purchase is reported with the failure.
        this.callbacks.onPurchaseFailed(error, purchase);
      }
    }
    else
    {
      try
      {
        Gson gson = this.jsonBuilder.create();
        product = gson.fromJson(replacedProductJSON, PaymentProduct.class);
      }
      catch (Exception e)
      {
        error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage());

        // Even though the purchase parsed successfully, a failure to decode the replaced product
        // reports an empty purchase.
        this.callbacks.onPurchaseFailed(error, new PaymentPurchase());
        return;
      }

      try
      {
        // Only the identifier of the replaced product reaches the service; its other fields are
        // not used here.
        this.paymentService.purchase(purchase, product.getProductIdentifier());
      }
      catch (Exception e)
      {
        error = new PaymentError(ErrorCodes.PaymentUnknownError, describeCallError("purchase", e));
        this.callbacks.onPurchaseFailed(error, purchase);
      }
    }
  }

  /**
   * Follows the same guard, parse and call sequence as purchase, reporting failures through
   * onConsumeFailed.
   */
  public void consume(String purchaseJSON)
  {
    PaymentError error;

    if (this.paymentService == null)
    {
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING);
      this.callbacks.onConsumeFailed(error, new PaymentPurchase());
      return;
    }

    PaymentPurchase purchase;

    try
    {
      Gson gson = this.jsonBuilder.create();
      purchase = gson.fromJson(purchaseJSON, PaymentPurchase.class);
    }
    catch (Exception e)
    {
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage());

      this.callbacks.onConsumeFailed(error, new PaymentPurchase());
      return;
    }

    try
    {
      this.paymentService.consume(purchase);
    }
    catch (Exception e)
    {
      error = new PaymentError(ErrorCodes.PaymentUnknownError, describeCallError("consume", e));
      this.callbacks.onConsumeFailed(error, purchase);
    }
  }

  /**
   * Initialization and parse failures are reported through onPurchaseFailed; exceptions from the
   * service call are not caught here and reach the caller.
   */
  public void resolveExternalPurchase(String providerReceiptToken, String purchaseJSON)
  {
    if (this.paymentService == null)
    {
      PaymentError error;
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING);
      this.callbacks.onPurchaseFailed(error, new PaymentPurchase());
      return;
    }

    PaymentPurchase purchase;

    try
    {
      Gson gson = this.jsonBuilder.create();
      purchase = gson.fromJson(purchaseJSON, PaymentPurchase.class);
    }
    catch (Exception e)
    {
      PaymentError error;
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, JSON_PARSING_ERROR_STR + e.getLocalizedMessage());

      this.callbacks.onPurchaseFailed(error, new PaymentPurchase());
      return;
    }

    this.paymentService.resolveExternalPurchase(providerReceiptToken, purchase);
  }

  /**
   * Takes no JSON, so the only failure handled here is a missing service; the two flags are passed
   * through unchanged.
   */
  public void requestPendingPurchases(boolean autoResolvePendingPurchases, boolean resolveExternalRewards)
  {
    if (this.paymentService == null)
    {
      PaymentError error;
      error = new PaymentError(ErrorCodes.PaymentJsonSerializationError, NOT_INITIALIZED_WARNING);
      this.callbacks.onPendingPurchasesRequestFailed(error);
      return;
    }

    this.paymentService.requestPendingPurchases(autoResolvePendingPurchases, resolveExternalRewards);
  }

  /**
   * Returns without any callback when initialize has not run.
   */
  public void continuePendingPurchases()
  {
    if (this.paymentService == null)
    {
      return;
    }

    this.paymentService.continuePendingPurchases();
  }

  /**
   * Returns an empty string instead of an id when initialize has not run.
   */
  public String createPaymentSessionTrackingId()
  {
    if (this.paymentService == null)
    {
      return "";
    }
    return this.paymentService.createPaymentSessionTrackingId();
  }

  //ERROR HELPER METHODS

  private static String describeCallError(String operationName, Exception e)
  {
    // For example, operation "connect" and an IllegalStateException with message "closed" give
    // "unexpected error during connect: IllegalStateException: closed".
    return CALL_ERROR_STR + operationName + ": " + e.getClass().getSimpleName() + ": " + e.getLocalizedMessage();
  }

  //DEBUG

  public void forceError()
  {
    // Requires initialize to have run first, since paymentService is used directly.
    this.paymentService.forceError();
  }

}
