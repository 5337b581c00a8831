/*
 * Volley request that hands the raw response body to its listener as bytes, without decoding; the
 * three-argument constructor makes it a GET. Cache metadata is parsed from the response headers.
 */
package com.evlalor.o_pitdev.data_structures;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class ByteArrayRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> mListener;

    public ByteArrayRequest(String url, Response.Listener<byte[]> listener,
                               Response.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    public ByteArrayRequest(int method, String url, Response.Listener<byte[]> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * The body array is passed through unchanged together with the parsed cache entry.
     */
    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data,
                HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // A null listener means the bytes are dropped without error.
        if (mListener != null) {
            mListener.onResponse(response);
        }

    }

    @Override
    public String getBodyContentType() {
        // Marks any body this request sends as opaque binary.
        return "application/octet-stream";
    }

}
