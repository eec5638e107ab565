/*
 * Implements a message bridge between native code and the page in a WebView, carrying one-way
 * events and asks that expect one answer. The page calls message with a JSON string whose
 * messageType is ask, event or answer. Native code calls sendEvent, ask and sendAnswer, which
 * build a call to _receiveEvent, _receiveAsk or _receiveAnswer on the page object named
 * interfaceName and run it on the WebView's thread. Native asks stay in pendingAsks with their
 * callback and a timeout timer until an answer or the timer completes them.
 */
package sk.velsadex;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
  private WebView webView;
  private String interfaceName;
  private Integer eventCounter = 1;
  private Integer askCounter = 1;
  /**
   * Native asks awaiting an answer, keyed by ask id; each entry holds a callback and a timer.
   */
  private ConcurrentHashMap<Integer, HashMap<String, Object>> pendingAsks = new ConcurrentHashMap<Integer, HashMap<String, Object>>();
  /**
   * One handler per ask name; it receives the ask id and must answer through sendAnswer.
   */
  private ConcurrentHashMap<String, BiConsumer<Integer, Object> > askListeners = new ConcurrentHashMap<String, BiConsumer<Integer, Object> >();
  /**
   * Event listeners keyed by the id onEvent returns; several may share an event name.
   */
  private ConcurrentHashMap<Integer, HashMap<String, Object> > eventListeners = new ConcurrentHashMap<Integer, HashMap<String, Object> >();

  public WebAppInterface(WebView webView, String interfaceName) {
    this.webView = webView;
    // The page reaches message through the global name crossPlatformCommunication, while
    // interfaceName is used only for calls in the other direction.
    this.webView.addJavascriptInterface(this, "crossPlatformCommunication");
    this.interfaceName = interfaceName;
  }

  /**
   * Turns a value into a JavaScript literal: null, Boolean, Integer and Double print as
   * themselves, strings and JSON objects or arrays become single-quoted JavaScript strings holding
   * JSON text, and any other type becomes null. For example the string ab becomes '"ab"' and the
   * object {"a":1} becomes '{"a":1}', so the page receives JSON text.
   */
  private String toJsLiteral(Object data) {
    if (data == null || data instanceof Boolean || data instanceof Integer || data instanceof Double) {
      return data + "";
    }

    String quoteSymbol = "'";
    String dataString;
    if (data instanceof String) {
      // Encode the string as a JSON string.
      dataString = JSONObject.quote((String)data);
    } else {
      dataString = stringify(data);
      if (dataString == null) {
        return "null";
      }
    }
    // Doubling backslashes keeps JSON escape sequences intact after the JavaScript literal is
    // decoded; this must come before quotes are escaped, or the backslashes added for quotes would
    // be doubled too.
    dataString = dataString.replace("\\","\\\\");

    // Escape instances of the quote within the data string.
    dataString = dataString.replace(quoteSymbol, "\\" + quoteSymbol);
    dataString = escapeLineSeparators(dataString);

    // Quote data with single quotes.
    dataString = quoteSymbol + dataString + quoteSymbol;

    return dataString;
  }

  /**
   * Quotes a raw string as a single-quoted JavaScript literal without JSON encoding, so the page
   * receives the name itself; for example it's becomes 'it\'s'.
   */
  private String quoteString(String data) {
    String quoteSymbol = "'";
    // Escape backslashes, fix newline characters and escape quotation marks.
    data = data.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n").replace(quoteSymbol, "\\" + quoteSymbol);
    data = escapeLineSeparators(data);
    data = quoteSymbol + data + quoteSymbol;
    return data;
  }

  private String escapeLineSeparators(String data) {
    // U+2028 and U+2029 end a JavaScript string literal in engines before ES2019, so they are
    // written as escapes.
    return data.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
  }

  private void evaluateScript(final String call) {
    // WebView methods must be called on its UI thread, and message handlers run on worker threads,
    // so the script is posted rather than run directly.
    this.webView.post(new Runnable() {
      @Override
      public void run() {
        // Call into the interface only if the first part of its name exists on `window`.
        String script = "if (window['" + interfaceName + "'.split('.')[0]]) " + interfaceName + "." + call + " else console.log('Warning: " + interfaceName + " is not available');";

        // Each call string ends with a semicolon, as all callers build it, so the if/else form
        // parses; with interfaceName a.b this checks window['a'] and then calls
        // a.b._receiveEvent(...).
        webView.evaluateJavascript(script, null);
      }
    });
  }

  private JSONObject parseJson(String data) {
    JSONObject dataJson = new JSONObject();
    try {
      // Invalid JSON leaves the empty object, whose messageType reads as an empty string, so
      // message drops it.
      dataJson = new JSONObject(data);
    } catch (JSONException error) {
      Log.e("Web App Interface Error", "Method `_parse()` failed: " + error.getMessage());
    }
    return dataJson;
  }

  // An answer and the ask's timer may arrive together: only the first completes the ask.
  private synchronized void completeAsk(final Integer askId, Object error, Object data) {
    // Removing the entry makes later answers or timeouts for the same id do nothing; the callback
    // runs on whichever thread completed the ask, a message worker or the Timer thread.
    if (pendingAsks.containsKey(askId)) {
      final HashMap<String, Object> askProps = pendingAsks.get(askId);

      if (askProps.containsKey("timer")) {
        final Timer timer = (Timer)askProps.get("timer");
        timer.cancel();
      }

      if (askProps.containsKey("callback")) {
        final BiConsumer<Object, Object> callback = (BiConsumer<Object, Object>)askProps.get("callback");
        callback.accept(error, data);
      }

      pendingAsks.remove(askId);
    }
  }

  private void dispatchAsk(final Integer askId, final String askName, Object askData) {
    if (askListeners.containsKey(askName)) {
      final BiConsumer<Integer, Object> askCallback = askListeners.get(askName);
      // The listener is expected to reply later with sendAnswer using this askId.
      askCallback.accept(askId, askData);
    } else {
      JSONObject answerErrorDetails = new JSONObject();
      try {
        answerErrorDetails.put("type", "no-listener");
        answerErrorDetails.put("message", "Mobile app does not expect this ask");
      } catch (JSONException e) {
      }

      this.sendAnswerError(askId, answerErrorDetails);
    }
  }

  private void dispatchEvent(final String eventName, final Object error, Object data) {
    // Every listener registered for the name is called, in no fixed order, on the message worker
    // thread.
    for (HashMap<String, Object> eventDetails : eventListeners.values()) {
      if (eventName.equals(eventDetails.get("eventName"))) {
        final BiConsumer<Object, Object> eventCallback = (BiConsumer<Object, Object>)eventDetails.get("callback");
        eventCallback.accept(error, data);
      }
    }
  }

  private String stringify(Object data) {
    if (data instanceof JSONObject || data instanceof JSONArray) {
      return data.toString();
    }
    Log.e("Web App Interface Error", "Method `_stringify()` failed: Argument is not valid JSONObject or JSONArray.");
    return null;
  }

  private void onAskTimeout(Integer askId) {
    JSONObject answerErrorDetails = new JSONObject();
    try {
      answerErrorDetails.put("type", "timeout");
      answerErrorDetails.put("message", "Failed to get response within the time limit");
    } catch (JSONException e) {
    }
    this.completeAsk(askId, answerErrorDetails, null);
  }

  @JavascriptInterface
  public void message(final String data) {
    // The JavaScript bridge thread is released at once; each message gets its own thread, so
    // messages may be handled out of order.
    Thread thread = new Thread() {
      @Override
      public void run() {
        // Parse message. On failure an error is logged and an empty object is used.
        JSONObject dataJson = parseJson(data);

        String messageType = dataJson.optString("messageType");

        if (messageType.equals("ask")) {
          if (dataJson.has("askName") && dataJson.has("askId")) {
            dispatchAsk(dataJson.optInt("askId"), dataJson.optString("askName"), dataJson.opt("askData"));
          }
        } else if (messageType.equals("event")) {
          if (dataJson.has("eventName")) {
            dispatchEvent(dataJson.optString("eventName"), dataJson.opt("eventError"), dataJson.opt("eventData"));
          }
        } else if (messageType.equals("answer")) {
          if (dataJson.has("askId")) {
            completeAsk(dataJson.optInt("askId"), dataJson.opt("answerError"), dataJson.opt("answerData"));
          }
        }
      }
    };
    thread.start();
  }

  /**
   * The first listener per ask name is kept; later registrations are logged and ignored.
   */
  public void onAsk(String askName, BiConsumer<Integer, Object> callback) {
    if (!askListeners.containsKey(askName)) {
      askListeners.put(askName, callback);
    } else {
      Log.e("Web App Interface Error", "Method `onAsk()` failed: Ask `" + askName + "` already has listener.");
    }
  }

  public Integer onEvent(final String eventName, final BiConsumer<Object, Object> callback) {
    // Ids start at 1 and grow by one per registration.
    Integer eventId = this.eventCounter;
    ++this.eventCounter;

    HashMap<String, Object> eventDetails = new HashMap<String, Object>() {{
      put("eventName", eventName);
      put("callback", callback);
    }};

    eventListeners.put(eventId, eventDetails);

    return eventId;
  }

  public void sendAnswerError(Integer askId, Object answerError) {
    this.sendAnswer(askId, answerError, null);
  }

  public void sendAnswer(Integer askId, Object answerError, Object answerData) {
    // The page's _receiveAnswer gets the ask id and both values as literals; sendAnswerError
    // passes null data.
    String script = "_receiveAnswer(" + askId + ", " + toJsLiteral(answerError) + ", " + toJsLiteral(answerData) + ");";
    this.evaluateScript(script);
  }

  public void ask(final String askName, final BiConsumer<Object, Object> callback, Object askData, Double timeout) {
    final Integer askId = this.askCounter;
    ++this.askCounter;

    Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        onAskTimeout(askId);
      }
    };
    // timeout is in seconds, so 2.5 schedules the timer after Math.round(2500.0) = 2500 ms.
    timer.schedule(timerTask, Math.round(timeout * 1000));

    HashMap<String, Object> askDetails = new HashMap<String, Object>() {{
      put("callback", callback);
      put("timer", timer);
    }};

    // Stored before the script is evaluated, so the page's answer always finds its entry unless
    // the timer has already completed it.
    pendingAsks.put(askId, askDetails);

    // Dispatch ask.
    String askDataStr = toJsLiteral(askData);
    String askNameStr = quoteString(askName);

    String script = "_receiveAsk(" + askId + ", " + askNameStr + ", " + askDataStr + ");";

    this.evaluateScript(script);
  }

  public void sendEvent(String eventName, Object error, Object data) {
    // Dispatch event.
    String eventNameStr = quoteString(eventName);
    String eventErrorStr = toJsLiteral(error);
    String eventDataStr = toJsLiteral(data);

    String script = "_receiveEvent(" + eventNameStr + ", " + eventErrorStr + ", " + eventDataStr + ");";

    this.evaluateScript(script);
  }
}
