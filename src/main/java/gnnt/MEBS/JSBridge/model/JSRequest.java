package gnnt.MEBS.JSBridge.model;

/**
 * JS请求model类<br/>
 *
 * {@code
 * action String required 调用插件的名字<br/>
 * sid String required 请求的ID, 异步插件回调JSBridge.response时原样带回<br/>
 * params String optional 插件参数(JSON字符串), 由插件自行解析<br/>
 * }
 */
public class JSRequest {

    public String action;
    public String sid;
    public String params;

}
