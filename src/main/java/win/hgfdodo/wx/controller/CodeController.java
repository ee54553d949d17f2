/*
 * Handles the OAuth redirect on GET /user. It stores the code and state, gets a cached or
 * refreshed access token from AccessTokenService, then calls the WeiXin getuserinfo API with the
 * token and code. It returns the reply's toString text. The code is also written into
 * ApplicationConfig, so each new request overwrites the previous value there.
 */
package win.hgfdodo.wx.controller;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import win.hgfdodo.wx.bean.WxUserInfo;
import win.hgfdodo.wx.config.ApplicationConfig;
import win.hgfdodo.wx.service.AccessTokenService;

@RestController
@RequestMapping("/user")
public class CodeController {
    private static final Logger log = LoggerFactory.getLogger(CodeController.class);
    private final ApplicationConfig applicationConfig;
    private final AccessTokenService accessTokenService;
    private final RestTemplate restTemplate;
    /**
     * The ACCESS_TOKEN and CODE placeholders are filled by plain text replacement, and the result
     * is appended to the configured API host.
     */
    private static final String GET_USER_INFO = "/cgi-bin/user/getuserinfo?access_token=ACCESS_TOKEN&code=CODE";

    public CodeController(ApplicationConfig applicationConfig, AccessTokenService accessTokenService, RestTemplate restTemplate) {
        this.applicationConfig = applicationConfig;
        this.accessTokenService = accessTokenService;
        this.restTemplate = restTemplate;
    }


    /**
     * OAuth redirect target for GET /user; code and state are bound from same-named query
     * parameters: a missing code answers 400, a missing state is null.
     */
    @GetMapping
    public String token(HttpServletRequest httpServletRequest, @RequestParam String code, String state) {
        log.debug("get code :{}, state={}", code, state);

        // These are stored as session attributes; under the servlet API, passing a null state
        // removes that attribute rather than storing null.
        httpServletRequest.getSession().setAttribute("code", code);
        httpServletRequest.getSession().setAttribute("state", state);
        applicationConfig.setCode(code);

        // getToken throws a 502 ResponseStatusException when the refresh fails, which ends this
        // request before any user-info call.
        String accessToken = accessTokenService.getToken();
        log.debug("Request to get user info, code={}", code);
        // Example: with token T and code C, the path becomes
        // /cgi-bin/user/getuserinfo?access_token=T&code=C, with the values inserted as given.
        String url = applicationConfig.getApiHost() + GET_USER_INFO.replace("ACCESS_TOKEN", accessToken).replace("CODE", code);
        WxUserInfo userInfo = restTemplate.getForObject(url, WxUserInfo.class);
        log.debug("get user info: {}", userInfo);
        return userInfo.toString();
    }


}
