/*
 * Sends the current order, read from the shared ThisApp.order, to the server as a
 * multipart/form-data POST carrying a bearer token, and reports progress and outcome through an
 * orderManagerInteraction listener. The mode depends on whether getItemTotalCostInRials is set.
 * When it is set, the request adds payment_total_rials and a successful reply leads to
 * goToShetabGateway. When it is null, the request carries the caller's transactionId and the reply
 * ends in endOfProcess. postOrderToServer writes each field through buildTextPart or buildDataPart
 * into one byte stream, closes it with the final boundary, and hands the bytes to a
 * MultipartRequest. setListener must be called before postOrderToServer.
 */
package com.drarevan.golgift.buyingprocess.handler;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;
import com.drarevan.golgift.menuitems.handlers.Authentication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderManager {
    /**
     * The constructor is private, so every caller shares this one instance, its listener and its
     * boundary.
     */
    public static final OrderManager instance = new OrderManager();
    /**
     * Every callback below uses this without a null check, so it has to be assigned before a
     * request is started.
     */
    public orderManagerInteraction listener;
    /**
     * Formats provided_delivery_date as a four-digit year, two-digit month and two-digit day
     * joined by hyphens.
     */
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Rebuilt on every postOrderToServer call and then passed to the request as its whole body.
     */
    private byte[] multipartBody;
    private final String twoHyphens = "--";
    private final String lineEnd = "\r\n";
    /**
     * Computed once, when the singleton is created, so every request reuses the same marker.
     * mimeType has to carry this same value so the server can split the body into parts.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    private final String mimeType = "multipart/form-data;boundary=" + boundary;

    private OrderManager() {
    }

    public void setListener(orderManagerInteraction listener) {
        this.listener = listener;
    }

    /**
     * Callers pass transactionId for the finalizing call. In the first mode it is used only to
     * report a failure.
     */
    public void postOrderToServer(final String transactionId) {
        if (ThisApp.order.getItemTotalCostInRials() != null) {
            listener.startLoading("Posting order and Initializing payment gateway ...");
        } else {
            listener.startLoading("Finalizing order and payment process ...");
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            buildTextPart(dos, "main_product", String.valueOf(ThisApp.order.getProduct().getId()));
            // An offer price of -1 sends the initial price as payment_item. Any other value sends
            // the offer price.
            if (ThisApp.order.getProduct().getOfferPrice() == -1)
                buildTextPart(dos, "payment_item", String.valueOf(ThisApp.order.getProduct().getInitialPrice()));
            else
                buildTextPart(dos, "payment_item", String.valueOf(ThisApp.order.getProduct().getOfferPrice()));
            buildTextPart(dos, "payment_tax", ThisApp.order.getTaxCost());
            buildTextPart(dos, "payment_delivery", ThisApp.order.getDeliveryCost());
            // The discount amount and its code are sent together, and only when a discount cost
            // exists.
            if (ThisApp.order.getDiscountCost() != null) {
                buildTextPart(dos, "payment_discount", ThisApp.order.getDiscountCost());
                buildTextPart(dos, "payment_discount_code", ThisApp.order.getDiscountCode());
            }
            if (ThisApp.order.getItemTotalCostInRials() != null)
                buildTextPart(dos, "payment_total_rials", ThisApp.order.getItemTotalCostInRials());
            // The content type is always sent. The switch then adds text for 0, the card image for
            // 1 and the signature for 2. Both images share the field name
            // postal_card_image_content. Any other value adds no content part.
            buildTextPart(dos, "postal_card_content_type", String.valueOf(ThisApp.order.getPostalCardOptType()));
            if (ThisApp.order.getPostalCard() != null) {
                buildTextPart(dos, "postal_card", String.valueOf(ThisApp.order.getPostalCard().getId()));
                switch (ThisApp.order.getPostalCardOptType()) {
                    case 0:
                        if (ThisApp.order.getPostalCardText() != null)
                            buildTextPart(dos, "postal_card_text_content", ThisApp.order.getPostalCardText());
                        break;
                    case 1:
                        if (ThisApp.order.getPostalCardImage() != null)
                            buildDataPart(dos, "postal_card_image_content", getFileDataFromDrawable(ThisApp.order.getPostalCardImage()));
                        break;
                    case 2:
                        if (ThisApp.order.getPostalCardSignature() != null)
                            buildDataPart(dos, "postal_card_image_content", getFileDataFromDrawable(ThisApp.order.getPostalCardSignature()));
                        break;
                }
            }
            buildTextPart(dos, "receiver_name", ThisApp.order.getReceiverName());
            buildTextPart(dos, "receiver_phone", ThisApp.order.getReceiverPhone());
            buildTextPart(dos, "receiver_city", String.valueOf(ThisApp.order.getReceiverCity().getId()));
            buildTextPart(dos, "provided_delivery_date", df.format(ThisApp.order.getReceiveDate()));
            // surprise_time is sent only when is_surprise is "true".
            if (ThisApp.order.isSurprise()) {
                buildTextPart(dos, "is_surprise", "true");
                buildTextPart(dos, "surprise_time", ThisApp.order.getSurpriseHour());
            } else
                buildTextPart(dos, "is_surprise", "false");
            buildTextPart(dos, "receiver_address", ThisApp.order.getReceiverAddress());
            if (ThisApp.order.getReceiverPostalCode() != null)
                buildTextPart(dos, "receiver_postal_code", ThisApp.order.getReceiverPostalCode());
            if (ThisApp.order.getDescription() != null)
                buildTextPart(dos, "desc", ThisApp.order.getDescription());
            // Only the finalizing call, with no rials total, passes the caller's transaction id
            // back to the server.
            if (ThisApp.order.getItemTotalCostInRials() == null)
                buildTextPart(dos, "transaction_id", transactionId);
            // The closing delimiter "--" + boundary + "--" marks the end of the last part. Without
            // it the body is not complete multipart data.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            multipartBody = bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String url = ThisApp.getContext().getString(R.string.post_order_to_server_service);
        // On success the server's transaction_id goes to the gateway in the first mode, or to
        // endOfProcess(true) when finalizing.
        MultipartRequest multipartRequest = new MultipartRequest(url, null, mimeType, multipartBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.finishLoading();
                try {
                    if (ThisApp.order.getItemTotalCostInRials() != null) {
                        listener.goToShetabGateway(response.getString("transaction_id"));
                    } else {
                        listener.endOfProcess(true, response.getString("transaction_id"));
                    }
                } catch (JSONException e) {
                    // A reply without transaction_id is reported as a failure, carrying the
                    // caller's original transactionId.
                    e.printStackTrace();
                    listener.endOfProcess(false, transactionId);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.finishLoading();
                // In the first mode, an HTTP 403 only shows a short toast, after finishLoading.
                // endOfProcess is not called. Every other error calls endOfProcess(false).
                if (ThisApp.order.getItemTotalCostInRials() != null) {
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 403) {
                            Toast.makeText(ThisApp.getContext(), R.string.respone_error_ip_iran, Toast.LENGTH_SHORT).show();
                        } else {
                            listener.endOfProcess(false, transactionId);
                        }
                    } else {
                        listener.endOfProcess(false, transactionId);
                    }
                } else {
                    listener.endOfProcess(false, transactionId);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> header = new ArrayMap<>();
                // The token is read when Volley asks for headers, so it reflects the
                // authentication state at send time.
                header.put("Authorization", "Bearer " + Authentication.instance.getToken());
                return header;
            }
        };
        // The first DefaultRetryPolicy argument is the initial timeout in milliseconds. The retry
        // count and backoff multiplier keep Volley's defaults.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        ThisApp.addRequest(multipartRequest, "PostOrderRequest");
    }

    /**
     * Writes one file part with the fixed filename "postalcardimage" and no Content-Type line,
     * then copies the bytes in chunks of at most 256 KB. For example, a 600 KB image is written as
     * 256, 256 and 88 KB chunks. The loop stops when available() reaches 0, which makes the next
     * read length 0.
     */
    private void buildDataPart(DataOutputStream dataOutputStream, String parameterName, byte[] fileData) throws IOException {
        // Create a temporary buffer with a max size of 256 KB.
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 256 * 1024;
        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + parameterName + "\"; filename=\"" + "postalcardimage" + "\"" + lineEnd);
        dataOutputStream.writeBytes(lineEnd);

        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(fileData);

        // Read file
        bytesAvailable = fileInputStream.available();
        bufferSize = Math.min(bytesAvailable, maxBufferSize);
        buffer = new byte[bufferSize];
        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        while (bytesRead > 0) {
            dataOutputStream.write(buffer, 0, bufferSize);
            bytesAvailable = fileInputStream.available();
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);
        }
        dataOutputStream.writeBytes(lineEnd);
    }

    /**
     * Writes one text part: the boundary line, the disposition, the content type, a blank line,
     * the value as UTF-8 and a CRLF. The value must not be null because getBytes is called on it,
     * which is why optional fields are checked first.
     */
    private void buildTextPart(DataOutputStream dataOutputStream, String parameterName, String parameterValue) throws IOException {

        dataOutputStream.writeBytes(twoHyphens + boundary + lineEnd);
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + parameterName + "\"" + lineEnd);
        dataOutputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
        dataOutputStream.writeBytes(lineEnd);
        dataOutputStream.write(parameterValue.getBytes("UTF-8"));
        dataOutputStream.writeBytes(lineEnd);

    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory, which gives the bytes for
     * buildDataPart.
     */
    private byte[] getFileDataFromDrawable(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Callbacks for postOrderToServer: startLoading and finishLoading bracket the request, and the
     * two outcome methods report the result.
     */
    public interface orderManagerInteraction {
        void startLoading(String message);

        void finishLoading();

        void endOfProcess(boolean state, String transactionId);

        void goToShetabGateway(String trackingCode);
    }
}
