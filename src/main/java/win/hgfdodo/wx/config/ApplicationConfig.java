/*
 * Binds the wx.* properties into one bean. Only apiHost has a default; corpid and corpsecret stay
 * null unless they are configured.
 */
package win.hgfdodo.wx.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Settings under "wx": the corp id and secret, and the API host the URLs are built on.
 */
@Data
@Component
@ConfigurationProperties(prefix = "wx")
public class ApplicationConfig {
    private String corpid;
    private String corpsecret;
    private String apiHost = "https://qyapi.weixin.qq.com";
    /**
     * The most recent OAuth code, set by CodeController.
     */
    private String code;
}
