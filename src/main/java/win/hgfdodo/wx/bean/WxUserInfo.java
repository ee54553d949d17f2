/*
 * Holds the JSON reply of getuserinfo: Jackson maps errcode, errmsg, UserId and DeviceId onto
 * these fields, and Lombok adds the accessors.
 */
package win.hgfdodo.wx.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * WeiXin API function: get user info from an OAuth code
 */
@Data
public class WxUserInfo {
    @JsonProperty("errcode")
    private int errCode;
    @JsonProperty("errmsg")
    private String errMsg;
    @JsonProperty("UserId")
    private String userId;
    @JsonProperty("DeviceId")
    private String deviceId;
}
