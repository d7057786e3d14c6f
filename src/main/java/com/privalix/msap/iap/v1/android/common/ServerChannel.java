/*
 * Sends signed REST calls (create, retrieve, update, patch, delete) to the server at the
 * configured base URL and turns HTTP status codes into numbered StandardServerException values.
 * Each public method runs the same fixed sequence of private steps: beginHttpCall, request
 * headers, an optional body, flushHttpRequest, the response getters, and endHttpCall in a finally
 * block. These steps share the httpRequest, httpResponse and httpEntity fields, so an instance
 * handles one call at a time. Every request carries an authentication header from
 * generateRestSignature, an HMAC-SHA1 over the app id, the local and server times, the method and
 * SHA-1 hashes of path, parameters and body. On a first 401 that carries a signed time header,
 * updateStoreTime checks it and corrects the ServerClock, and the call is retried once with a
 * fresh signature.
 */
package com.privalix.msap.iap.v1.android.common;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * <p>
 * This class is used to hide all communication with the Store Server. The Store remote calls are signed with an HMAC-SHA1 authentication header.
 * </p>
 * 
 */
public class ServerChannel {

  /**
   * Lower-case hex digits indexed by nibble value 0 to 15; encodeHex uses them, so digests and
   * signatures are compared as lower-case text.
   */
  private static final char[] HEXCHARS = {
      '0',
      '1',
      '2',
      '3',
      '4',
      '5',
      '6',
      '7',
      '8',
      '9',
      'a',
      'b',
      'c',
      'd',
      'e',
      'f'
  };

  /**
   * Log tag used by the request and response dump helpers.
   */
  private static final String TAG = "ServerEndpoint";

  /**
   * Media type sent in Accept and Content-Type by the create, retrieve and update calls, and the
   * exact Content-Type a successful response must carry.
   */
  private static final String REST_CLIENT_RESOURCE_MIMETYPE = "application/json";

  /**
   * The same media type, used only by patchRestResource.
   */
  private static final String REST_CLIENT_PATCH_MIMETYPE = "application/json";

  private static final String REST_CLIENT_DATA_ENCODING = "UTF-8";

  private static final String REST_CLIENT_DATA_FORMAT = "text";

  /**
   * Request header that carries the string built by generateRestSignature.
   */
  private static final String authRequestHeader = "X-MSAP-RestAuth-Authentication";

  /**
   * key, sha1 and hmac are created together on the first generateRestSignature call and reused
   * afterwards; updateStoreTime relies on hmac already existing.
   */
  private SecretKeySpec key = null;

  private MessageDigest sha1 = null;

  private Mac hmac = null;

  /**
   * Base URL; resource paths are appended with no separator added, so any slash between them must
   * come from this value or from the path.
   */
  private String url;

  private String appId;

  /**
   * Raw secret bytes for the HMAC-SHA1 key.
   */
  private byte[] appKey;

  /**
   * Source of the server time put into signatures, and the target of corrections taken from signed
   * response headers.
   */
  private ServerClock clock;

  /**
   * One client, reused for every call made through this instance.
   */
  private HttpClient httpClient = new DefaultHttpClient();

  /**
   * The next three fields hold the state of the call in progress: the request until
   * flushHttpRequest sends it, the response until endHttpCall runs, and the response body once it
   * has been read.
   */
  private HttpUriRequest httpRequest = null;

  private HttpResponse httpResponse = null;

  private byte[] httpEntity = null;
  

  public ServerChannel(Configuration config) {
    this(config, new ServerClock());
  }

  /**
   * Reads the URL, app id and key once; accepting a clock lets callers share or substitute the
   * time source.
   */
  public ServerChannel(Configuration config, ServerClock aclock) {
    url = config.getStoreUrl();
    appId = config.getAppId();
    appKey = config.getAppKey();
    clock = aclock; // Inject dependency
  }

  /**
   * Creates the request object for the given HTTP method and clears any earlier response and
   * cached body; a method name other than the five listed changes nothing, so the fields keep
   * their previous values.
   */
  private void beginHttpCall(String mode, String adress)
      throws LogicException, IOException {
    if (mode.equals("GET")) {
      httpRequest = new HttpGet(adress);
      httpResponse = null;
      httpEntity = null;
    } else if (mode.equals("POST")) {
      httpRequest = new HttpPost(adress);
      httpResponse = null;
      httpEntity = null;
    } else if (mode.equals("PUT")) {
      httpRequest = new HttpPut(adress);
      httpResponse = null;
      httpEntity = null;
    } else if (mode.equals("PATCH")) {
      httpRequest = new HttpPatch(adress);
      httpResponse = null;
      httpEntity = null;
    } else if (mode.equals("DELETE")) {
      httpRequest = new HttpDelete(adress);
      httpResponse = null;
      httpEntity = null;
    }
  }

  /**
   * Turns each pair of hex digits into a byte, e.g. "1f" gives 16*1+15 = 31; the length must be
   * even, because with an odd length the second charAt reads past the end and throws.
   */
  private byte[] decodeHex(String hex) {
    int length = hex.length();
    byte[] bytes = new byte[length / 2];
    for (int c = 0, b = 0; c < length;) {
      bytes[b++] = (byte) ((16 * Character.digit(hex.charAt(c++), 16)) + Character.digit(hex.charAt(c++), 16));
    }
    return bytes;
  }

  /**
   * UTF-8 is a charset every Java platform must support, so the checked exception is wrapped in
   * LogicException instead of being declared.
   */
  private String decodeUTF8(byte[] text) {
    try {
      return new String(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new LogicException(e);
    }
  }

  /**
   * Writes the signed request details at the given log priority, with the body decoded as UTF-8
   * and null values shown as "<null>".
   */
  private void dumpRestRequestData(int priority, String method, String resource, String parameters, byte[] textData, String authorization) {
    Log.println(priority, TAG, ">> Request Method: " + method);
    Log.println(priority, TAG, ">> Request URL: " + resource);
    Log.println(priority, TAG, ">> Request Parameters: " + (parameters == null ? "<null>" : parameters));
    Log.println(priority, TAG, ">> Request Data: " + (textData != null ? decodeUTF8(textData) : "<null>"));
    Log.println(priority, TAG, ">> Request Signature: " + authorization);
  }

  /**
   * Counterpart for the response status, media type and body.
   */
  private void dumpRestResponseData(int priority, int rc, String contentType, String textData) {
    Log.println(priority, TAG, ">> Response Status: " + rc);
    Log.println(priority, TAG, ">> Response Media Type: " + contentType);
    Log.println(priority, TAG, ">> Response Data: " + (textData == null ? "<null>" : textData));
  }

  /**
   * Emits two hex digits per byte, high nibble first. The byte widens to a sign-extended int and
   * masking keeps only its low eight bits: byte -1 gives b = -1, (b & 0xF0) >>> 4 = 15 and b &
   * 0x0F = 15, so "ff".
   */
  private String encodeHex(byte[] bytes) {
    int c = 0;
    char[] chars = new char[bytes.length * 2];
    for (int b : bytes) {
      chars[c++] = HEXCHARS[(b & 0xF0) >>> 4];
      chars[c++] = HEXCHARS[b & 0x0F];
    }
    return new String(chars);
  }

  private byte[] encodeUTF8(String text) {
    try {
      return text.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new LogicException(e);
    }
  }

  /**
   * Drops all per-call state; the public methods call it in finally so that a failed call leaves
   * no request or response behind for the next one.
   */
  private void endHttpCall() {
    httpRequest = null;
    httpResponse = null;
    httpEntity = null;
  }

  /**
   * Splits text on spaces into at most part words, skipping runs of spaces and ignoring anything
   * past the last slot; unfilled slots stay null. With part 2, "  1700 ab12" gives ["1700","ab12"]
   * and "1700" gives ["1700", null].
   */
  private String[] explode(String text, int part) {
    int p = 0, a, b;
    char[] chars = text.toCharArray();
    String[] array = new String[part];
    for (part = 0; part < array.length && p < chars.length; p = b, part++) {
      // Skip leading space chars
      for (a = p; a < chars.length; a++)
        if (chars[a] != ' ')
          break;
      // Only spaces left
      if (a >= chars.length)
        break;
      // Find end of word
      for (b = a + 1; b < chars.length; b++)
        if (chars[b] == ' ')
          break;
      // Summarize
      array[part] = new String(chars, a, b - a);
      // Steps past the space that ended the word; when the word ran to the end of the text, b
      // passes chars.length and the loop test stops.
      b = b + 1;
    }
    return (array);
  }

  /**
   * Sends the prepared request and keeps the response. A POST, PUT or PATCH without a body is
   * refused, so sendHttpRequestEntity must come first. Clearing httpRequest afterwards means no
   * header or body can be added to a request that was already sent.
   */
  private void flushHttpRequest() throws LogicException, IOException {
    if (httpRequest == null) {
      throw new LogicException();
    }
    if (httpRequest instanceof HttpEntityEnclosingRequest &&
        ((HttpEntityEnclosingRequest) httpRequest).getEntity() == null) {
      throw new LogicException();
    }
    httpResponse = httpClient.execute(httpRequest);
    httpRequest = null;
    httpEntity = null;
  }

  /**
   * Returns "<fixed token> appId date time hmac", where date is the local wall-clock milliseconds
   * and time is the ServerClock value, both in decimal.
   */
  private String generateRestSignature(String method, String resource, String parameters, byte[] entityData) {
    String date = Long.toString(System.currentTimeMillis(), 10);
    String time = Long.toString(clock.getServerTime(), 10);
    StringBuffer signer = new StringBuffer();
    StringBuffer builder = new StringBuffer();
    signer.append("20130603A");
    signer.append(' ');
    signer.append(appId);
    signer.append(' ');
    signer.append(date);
    signer.append(' ');
    signer.append(time);
    // Built lazily from appKey on first use; on any failure all three fields go back to null, so
    // the next call tries again instead of using half-built state.
    if (key == null) {
      try {
        key = new SecretKeySpec(appKey, "HmacSHA1");
        sha1 = MessageDigest.getInstance("SHA1");
        hmac = Mac.getInstance("HmacSHA1");
        hmac.init(key);
      } catch (Exception e) {
        key = null;
        sha1 = null;
        hmac = null;
        throw new LogicException(e);
      }
    }
    // The signed text repeats the app id and both times, then has the method, the SHA-1 of the
    // path, the SHA-1 of the parameters or "-", a fixed "-" field and the SHA-1 of the body or
    // "-". A GET with parameters and no body ends in "GET <40 hex> <40 hex> - -".
    builder.append(appId);
    builder.append(' ');
    builder.append(date);
    builder.append(' ');
    builder.append(time);
    builder.append(' ');
    builder.append(method);
    builder.append(' ');
    builder.append(encodeHex(sha1.digest(encodeUTF8(resource))));
    builder.append(' ');
    // Null and empty parameters both give "-", so they produce the same signature.
    if (parameters != null && !parameters.equals("")) {
      builder.append(encodeHex(sha1.digest(encodeUTF8(parameters))));
    } else {
      builder.append('-');
    }
    builder.append(' ');
    builder.append('-');
    builder.append(' ');
    if (entityData != null && entityData.length > 0) {
      builder.append(encodeHex(sha1.digest(entityData)));
    } else {
      builder.append('-');
    }
    signer.append(' ');
    // The HMAC is computed over the UTF-8 bytes of the built text and appended as 40 lower-case
    // hex characters.
    signer.append(encodeHex(hmac.doFinal(encodeUTF8(builder.toString()))));
    // Leaves the shared Mac ready for the next signature or for updateStoreTime.
    hmac.reset();
    return (signer.toString());
  }

  private int getHttpResponseCode() throws LogicException, IOException {
    if (httpResponse == null) {
      throw new LogicException();
    }
    return httpResponse.getStatusLine().getStatusCode();
  }

  /**
   * Reads the whole body once and caches it, so repeated calls return the same array; a response
   * with no entity yields an empty array, which decodes to "".
   */
  private byte[] getHttpResponseEntity() throws LogicException, IOException {
    if (httpResponse == null) {
      throw new LogicException();
    }
    if (httpEntity == null) {
      HttpEntity entity = httpResponse.getEntity();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      if (entity != null) {
        entity.writeTo(data);
      }
      httpEntity = data.toByteArray();
    }
    return (httpEntity);
  }

  private String getHttpResponseHeader(String id) throws LogicException, IOException {
    if (httpResponse == null) {
      throw new LogicException();
    }
    String value = null;
    // Several headers with the same name are joined with commas; with none, the result is null.
    Header[] headers = httpResponse.getHeaders(id);
    if (headers != null && headers.length > 0) {
      StringBuffer buffer = new StringBuffer();
      String delim = "";
      for (Header header : headers) {
        buffer.append(delim);
        buffer.append(header.getValue());
        delim = ",";
      }
      value = buffer.toString();
    }
    return (value);
  }

  /**
   * Returns only the first Content-Type value, or null when the header is absent; the public
   * methods compare it with the expected media type as exact text, so a type with parameters
   * appended does not match.
   */
  private String getHttpResponseType() throws LogicException, IOException {
    if (httpResponse == null) {
      throw new LogicException();
    }
    Header header = httpResponse.getFirstHeader("Content-Type");
    return (header != null ? header.getValue() : null);
  }

  /**
   * Attaches the body once; calling it before beginHttpCall, on a GET or DELETE, or a second time
   * throws LogicException.
   */
  private void sendHttpRequestEntity(byte[] entity) throws LogicException, IOException {
    if (httpRequest == null || !(httpRequest instanceof HttpEntityEnclosingRequest)) {
      throw new LogicException();
    }
    HttpEntityEnclosingRequest entityRequest = (HttpEntityEnclosingRequest) httpRequest;
    if (entityRequest.getEntity() != null) {
      throw new LogicException();
    }
    entityRequest.setEntity(new ByteArrayEntity(entity));
  }

  /**
   * setHeader replaces any earlier value with the same name.
   */
  private void sendHttpRequestHeader(String id, String value) throws LogicException, IOException {
    if (httpRequest == null) {
      throw new LogicException();
    }
    httpRequest.setHeader(id, value);
  }

  /**
   * Updates server time knowledge based on the supplied time and signature header.
   * 
   * @param header
   *          a text field formated as "<server-time> <hex-encoded-hmac-signature>".
   * @throws UnexpectedServerException
   *           if the header is not correctly formated or its signature does not match.
   */
  private void updateStoreTime(String header) {
    // The time text is checked with the same HMAC key used for requests, so hmac must already
    // exist; each public method calls generateRestSignature before it can get here. Only when the
    // hex HMAC of the first word equals the second word is the decimal time passed to the clock.
    // Missing words, a mismatch or a parse failure all end in UnexpectedServerException.
    try {
      String[] part;
      part = explode(header, 2);
      if (part[0] != null && part[1] != null) {
        byte[] data = encodeUTF8(part[0]);
        String sign = encodeHex(hmac.doFinal(data));
        hmac.reset();
        if (part[1].equals(sign)) {
          clock.reportServerTime(Long.parseLong(part[0], 10));
          return;
        }
      }
    } catch (Exception e) {
      // Exceptions are only logged here, together with the raw header, before the shared throw
      // below.
      Log.wtf("xxx", "Header: " + header, e);
    }
    throw new UnexpectedServerException();
  }

  /**
   * Posts data to a collection path and returns the response body. The loop runs at most twice: a
   * 401 with a time header corrects the clock and signs again, and every other outcome breaks out
   * or throws.
   */
  public String createRestResource(String collection, String data) throws StandardServerException {
    String result = null;
    String webcall = (url + collection), authorization;
    byte[] entity = encodeUTF8(data);
    boolean retried = false;
    try {
      while (true) {
        // The signature is made inside the loop, so the retry uses the corrected server time; the
        // empty parameter string signs as "-".
        authorization = generateRestSignature("POST", collection, "", entity);
        beginHttpCall("POST", webcall);
        sendHttpRequestHeader("Accept", REST_CLIENT_RESOURCE_MIMETYPE);
        sendHttpRequestHeader("Content-Type", REST_CLIENT_RESOURCE_MIMETYPE);
        sendHttpRequestHeader(authRequestHeader, authorization);
        sendHttpRequestEntity(entity);
        flushHttpRequest();
        int rc = getHttpResponseCode();
        String rt = getHttpResponseType();
        String rh = getHttpResponseHeader("X-MSAP-RestAuth-Time");
        // The body is read and decoded before the status is checked, so even a failed call
        // consumes the response.
        result = decodeUTF8(getHttpResponseEntity());
        // Success needs 200 or 201 together with the exact JSON media type; a success code with
        // any other type falls through to UnexpectedServerException.
        if ((rc == 200 || rc == 201) && REST_CLIENT_RESOURCE_MIMETYPE.equals(rt)) {
          break;
        }
        // Only the first 401 that carries the time header is retried; a second 401, or one without
        // the header, becomes code 138.
        if (rc == 401 && !retried && rh != null) {
          retried = true;
          updateStoreTime(rh);
          continue;
        }
        if (rc == 401) {
          throw new StandardServerException(138);
        }
        if (rc == 403) {
          throw new StandardServerException(139);
        }
        if (rc >= 500 && rc <= 599) {
          throw new StandardServerException(121);
        }
        throw new UnexpectedServerException();
      }
    } catch (IOException e) {
      throw new StandardServerException(111, e);
    } finally {
      endHttpCall();
    }
    return (result);
  }

  /**
   * Same flow as the two-argument form, but it posts to collection + "/" + resource, signs that
   * joined path and also maps 409 to code 131.
   */
  public String createRestResource(String collection, String resource, String data) throws StandardServerException {
    String result = null;
    String args = (collection + "/" + resource);
    String webcall = (url + args), authorization;
    byte[] entity = encodeUTF8(data);
    boolean retried = false;
    try {
      while (true) {
        authorization = generateRestSignature("POST", args, "", entity);
        beginHttpCall("POST", webcall);
        sendHttpRequestHeader("Accept", REST_CLIENT_RESOURCE_MIMETYPE);
        sendHttpRequestHeader("Content-Type", REST_CLIENT_RESOURCE_MIMETYPE);
        sendHttpRequestHeader(authRequestHeader, authorization);
        sendHttpRequestEntity(entity);
        flushHttpRequest();
        int rc = getHttpResponseCode();
        String rt = getHttpResponseType();
        String rh = getHttpResponseHeader("X-MSAP-RestAuth-Time");
        result = decodeUTF8(getHttpResponseEntity());
        if ((rc == 200 || rc == 201) && REST_CLIENT_RESOURCE_MIMETYPE.equals(rt)) {
          break;
        }
        if (rc == 401 && !retried && rh != null) {
          retried = true;
          updateStoreTime(rh);
          continue;
        }
        if (rc == 401) {
          throw new StandardServerException(138);
        }
        if (rc == 403) {
          throw new StandardServerException(139);
        }
        if (rc == 409) {
          throw new StandardServerException(131);
        }
        if (rc >= 500 && rc <= 599) {
          throw new StandardServerException(121);
        }
        throw new UnexpectedServerException();
      }
    } catch (IOException e) {
      throw new StandardServerException(111, e);
    } finally {
      endHttpCall();
    }
    return (result);
  }

  /**
   * Deletes the resource. Codes 200, 206 and 404 all count as success, so deleting something
   * already gone does not throw. The retry and error mapping follow createRestResource, with 409
   * giving code 133.
   */
  public void deleteRestResource(String resource) throws StandardServerException {
    String webcall = (url + resource), authorization;
    boolean retried = false;
    try {
      while (true) {
        authorization = generateRestSignature("DELETE", resource, "", null);
        beginHttpCall("DELETE", webcall);
        sendHttpRequestHeader(authRequestHeader, authorization);
        flushHttpRequest();
        int rc = getHttpResponseCode();
        getHttpResponseType();
        String rh = getHttpResponseHeader("X-MSAP-RestAuth-Time");
        // Reading the body gives the connection back before the next call, the retry included.
        getHttpResponseEntity();
        if (rc == 200 || rc == 206 || rc == 404) {
          return;
        }
        if (rc == 401 && !retried && rh != null) {
          retried = true;
          updateStoreTime(rh);
          continue;
        }
        if (rc == 401) {
          throw new StandardServerException(138);
        }
        if (rc == 403) {
          throw new StandardServerException(139);
        }
        if (rc == 409) {
          throw new StandardServerException(133);
        }
        if (rc >= 500 && rc <= 599) {
          throw new StandardServerException(121);
        }
        throw new UnexpectedServerException();
      }
    } catch (IOException e) {
      throw new StandardServerException(111, e);
    } finally {
      endHttpCall();
    }
  }

  /**
   * Sends the body through the HttpPatch class and returns the response body; success needs 200
   * with the JSON media type.
   */
  public String patchRestResource(String resource, String data) throws StandardServerException {
    String result = null;
    String webcall = (url + resource), authorization;
    byte[] entity = encodeUTF8(data);
    boolean retried = false;
    try {
      while (true) {
        authorization = generateRestSignature("PATCH", resource, "", entity);
        beginHttpCall("PATCH", webcall);
        sendHttpRequestHeader("Accept", REST_CLIENT_PATCH_MIMETYPE);
        sendHttpRequestHeader("Content-Type", REST_CLIENT_PATCH_MIMETYPE);
        sendHttpRequestHeader(authRequestHeader, authorization);
        sendHttpRequestEntity(entity);
        flushHttpRequest();
        int rc = getHttpResponseCode();
        String rt = getHttpResponseType();
        String rh = getHttpResponseHeader("X-MSAP-RestAuth-Time");
        // Decodes with the charset-name String constructor; its UnsupportedEncodingException is an
        // IOException, so it would surface as code 111 through the catch below.
        result = new String(getHttpResponseEntity(), "UTF-8");
        if (rc == 200 && REST_CLIENT_PATCH_MIMETYPE.equals(rt)) {
          break;
        }
        if (rc == 401 && !retried && rh != null) {
          retried = true;
          updateStoreTime(rh);
          continue;
        }
        if (rc == 401) {
          throw new StandardServerException(138);
        }
        if (rc == 403) {
          throw new StandardServerException(139);
        }
        if (rc == 404) {
          throw new StandardServerException(132);
        }
        if (rc == 409) {
          throw new StandardServerException(133);
        }
        if (rc >= 500 && rc <= 599) {
          throw new StandardServerException(121);
        }
        throw new UnexpectedServerException();
      }
    } catch (IOException e) {
      throw new StandardServerException(111, e);
    } finally {
      endHttpCall();
    }
    return (result);
  }

  /**
   * Performs a GET with parameters as the query string; the same parameter text is hashed into the
   * signature, so the query must be sent exactly as it was signed.
   */
  public String retrieveRestResource(String resource, String parameters) throws StandardServerException {
    String result = null;
    String webcall = (url + resource), authorization;
    boolean retried = false;
    try {
      while (true) {
        authorization = generateRestSignature("GET", resource, parameters, null);
        // The "?" is always added, so an empty parameters string gives a URL that ends in "?".
        beginHttpCall("GET", webcall + "?" + parameters);
        sendHttpRequestHeader("Accept", REST_CLIENT_RESOURCE_MIMETYPE);
        sendHttpRequestHeader(authRequestHeader, authorization);
        flushHttpRequest();
        int rc = getHttpResponseCode();
        String rt = getHttpResponseType();
        String rh = getHttpResponseHeader("X-MSAP-RestAuth-Time");
        result = decodeUTF8(getHttpResponseEntity());
        if (rc == 200 && REST_CLIENT_RESOURCE_MIMETYPE.equals(rt)) {
          break;
        }
        if (rc == 401 && !retried && rh != null) {
          retried = true;
          updateStoreTime(rh);
          continue;
        }
        if (rc == 401) {
          throw new StandardServerException(138);
        }
        if (rc == 403) {
          throw new StandardServerException(139);
        }
        if (rc == 404) {
          throw new StandardServerException(132);
        }
        if (rc >= 500 && rc <= 599) {
          throw new StandardServerException(121);
        }
        throw new UnexpectedServerException();
      }
    } catch (IOException e) {
      throw new StandardServerException(111, e);
    } finally {
      endHttpCall();
    }
    return (result);
  }

  /**
   * PUT counterpart of patchRestResource, with the same success condition and error mapping.
   */
  public String updateRestResource(String resource, String data) throws StandardServerException {
    String result = null;
    String webcall = (url + resource), authorization;
    byte[] entity = encodeUTF8(data);
    boolean retried = false;
    try {
      while (true) {
        authorization = generateRestSignature("PUT", resource, "", entity);
        beginHttpCall("PUT", webcall);
        sendHttpRequestHeader("Accept", REST_CLIENT_RESOURCE_MIMETYPE);
        sendHttpRequestHeader("Content-Type", REST_CLIENT_RESOURCE_MIMETYPE);
        sendHttpRequestHeader(authRequestHeader, authorization);
        sendHttpRequestEntity(entity);
        flushHttpRequest();
        int rc = getHttpResponseCode();
        String rt = getHttpResponseType();
        String rh = getHttpResponseHeader("X-MSAP-RestAuth-Time");
        result = decodeUTF8(getHttpResponseEntity());
        if (rc == 200 && REST_CLIENT_RESOURCE_MIMETYPE.equals(rt)) {
          break;
        }
        if (rc == 401 && !retried && rh != null) {
          retried = true;
          updateStoreTime(rh);
          continue;
        }
        if (rc == 401) {
          throw new StandardServerException(138);
        }
        if (rc == 403) {
          throw new StandardServerException(139);
        }
        if (rc == 404) {
          throw new StandardServerException(132);
        }
        if (rc == 409) {
          throw new StandardServerException(133);
        }
        if (rc >= 500 && rc <= 599) {
          throw new StandardServerException(121);
        }
        throw new UnexpectedServerException();
      }
    } catch (IOException e) {
      throw new StandardServerException(111, e);
    } finally {
      endHttpCall();
    }
    return (result);
  }

  /**
   * Minimal PATCH request type for HttpClient; extending the entity-enclosing base lets
   * sendHttpRequestEntity attach a body and makes flushHttpRequest require one.
   */
  private static class HttpPatch extends HttpEntityEnclosingRequestBase {

    public static final String METHOD_NAME = "PATCH";

    public HttpPatch() {
      super();
    }

    public HttpPatch(String uri) {
      super();
      // URI.create throws IllegalArgumentException on a malformed address, so a bad URL fails in
      // beginHttpCall before anything is sent.
      setURI(URI.create(uri));
    }

    public HttpPatch(URI aURI) {
      super();
      setURI(aURI);
    }

    @Override
    public String getMethod() {
      return METHOD_NAME;
    }
  } // end of class HttpPatch

} // end of class ServerChannel
