package gnnt.MEBS.JSBridge.model;

/**
 * WebView回调model类<br/>
 *
 * {@code
 * action String required 调用插件的名字<br/>
 * returnCode Integer required 执行插件时返回的CODE<br/>
 * message String optional 执行插件时返回的信息<br/>
 * params Object optional 执行插件(回调)时返回的参数<br/>
 * }
 *
 */
public class JSResponse {

    public String action;
    public int returnCode;
    public String message;
    public Object params;

    /**
     * Values for returnCode: success is 0 and failures are negative.
     */
    public static final int CODE_SUCCESS = 0;
    public static final int CODE_ERROR = -1;
    public static final int CODE_MISS_PERMISSION = -2;

    public JSResponse(String action, int code) {
        this(action, code, "");
    }

    public JSResponse(String action, int code, String message) {
        this.action = action;
        this.returnCode = code;
        this.message = message;
        // params starts as an empty string, not null.
        this.params = "";
    }

}
