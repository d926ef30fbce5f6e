// Stand-in for the Razorpay checkout library (com.razorpay), written for this project.
package com.razorpay;

public interface PaymentResultListener {
    void onPaymentSuccess(String razorpayPaymentID);

    void onPaymentError(int code, String response);
}
