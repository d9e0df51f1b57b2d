/*
 * Forwards every WebViewClient callback to a wrapped client while presenting itself as a single
 * WebViewClient. Callbacks that return a value or settle a handler or message (URL override,
 * request interception, redirects, form resubmission, SSL, client certificates, HTTP auth, key and
 * input events) go to the wrapped client alone, or to the base class when none is set.
 * Notification-only callbacks (page start and finish, resource load, error, visited history, scale
 * change, login request) go to the wrapped client first and then always to the base class as well.
 */
package com.dralatec.traceback.adevents;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.WebViewClientWrapper;

/**
 * WebViewClient that forwards its callbacks to a wrapped client
 */
public class DelegatingWebViewClient extends WebViewClient implements WebViewClientWrapper {
    /**
     * May be null; every callback then falls back to the base WebViewClient behaviour.
     */
    private WebViewClient mWrappedWebViewClient;

    public DelegatingWebViewClient(WebViewClient originalWebViewClient) {
        mWrappedWebViewClient = originalWebViewClient;
    }

    /**
     * Exposes the wrapped client so code holding this wrapper can reach the client it replaced.
     */
    @Override
    public WebViewClient getWrappedWebViewClient() {
        return mWrappedWebViewClient;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The wrapped client's answer is returned as is; the base class is not consulted when a
        // client is set.
        if (mWrappedWebViewClient != null) {
            return mWrappedWebViewClient.shouldOverrideUrlLoading(view, url);
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (mWrappedWebViewClient != null) {
            return mWrappedWebViewClient.shouldOverrideUrlLoading(view, request);
        } else {
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Both the wrapped client and the base class see this event, the wrapped one first, since
        // it returns nothing whose outcome could conflict.
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onPageStarted(view, url, favicon);
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onPageFinished(view, url);
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onLoadResource(view, url);
        }
        super.onLoadResource(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // A null result from either path lets the WebView load the resource itself.
        if (mWrappedWebViewClient != null) {
            return mWrappedWebViewClient.shouldInterceptRequest(view, url);
        } else {
            return super.shouldInterceptRequest(view, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (mWrappedWebViewClient != null) {
            return mWrappedWebViewClient.shouldInterceptRequest(view, request);
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        // Only one side may act on the messages: the base class answers with cancelMsg, which must
        // not follow a wrapped client that already sent continueMsg.
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mWrappedWebViewClient != null) {
            // Delivered to both, as with the other notification-only callbacks.
            mWrappedWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }


    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // The base class sends dontResend, so it runs only when no wrapped client can decide
        // between the two messages.
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onFormResubmission(view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.doUpdateVisitedHistory(view, url, isReload);
        }
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The base implementation cancels the handler; running it after a wrapped client that
        // called proceed would conflict, so exactly one of them handles the error.
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (mWrappedWebViewClient != null) {
            // As with SSL errors, the base class cancels the request, so it is used only when no
            // wrapped client exists.
            mWrappedWebViewClient.onReceivedClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (mWrappedWebViewClient != null) {
            // The base class cancels the auth handler, so it runs only as the fallback.
            mWrappedWebViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Returning true keeps the key event from the WebView; without a wrapped client the base
        // default decides.
        if (mWrappedWebViewClient != null) {
            return mWrappedWebViewClient.shouldOverrideKeyEvent(view, event);
        } else {
            return super.shouldOverrideKeyEvent(view, event);
        }
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        // Routed to one side only, matching shouldOverrideKeyEvent.
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onUnhandledKeyEvent(view, event);
        } else {
            super.onUnhandledKeyEvent(view, event);
        }
    }

    @Override
    public void onUnhandledInputEvent(WebView view, InputEvent event) {
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onUnhandledInputEvent(view, event);
        } else {
            super.onUnhandledInputEvent(view, event);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // A scale change is a pure notification, so both sides receive it.
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onScaleChanged(view, oldScale, newScale);
        }
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        // Forwarded to the wrapped client and then always to the base class.
        if (mWrappedWebViewClient != null) {
            mWrappedWebViewClient.onReceivedLoginRequest(view, realm, account, args);
        }
        super.onReceivedLoginRequest(view, realm, account, args);
    }
}
