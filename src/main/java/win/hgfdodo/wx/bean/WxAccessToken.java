/*
 * Holds the WeiXin token endpoint's JSON reply, which Jackson maps through the snake-case names;
 * Lombok @Data supplies the remaining getters and setters, including setStart.
 */
package win.hgfdodo.wx.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * WeiXin API function: get access token
 */
@Data
public class WxAccessToken {
    @JsonProperty("errcode")
    private int errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    @JsonProperty("access_token")
    private String accessToken;
    /**
     * Lifetime in seconds, which validToken compares against the seconds elapsed since start.
     */
    @JsonProperty("expires_in")
    private long expiresIn;
    /**
     * Has no JSON name; AccessTokenService sets it to the refresh time in epoch seconds minus 3.
     */
    private long start;

    @JsonProperty("errcode")
    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    @JsonProperty("errmsg")
    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @JsonProperty("access_token")
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @JsonProperty("expires_in")
    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

}
