/*
 * Caches one WeiXin access token and refreshes it on demand. getToken asks validToken whether the
 * cached token exists and is younger than its expires_in; if not, it calls refreshToken, which
 * requests a new token using the configured corpid and corpsecret. getToken and refreshToken both
 * lock the service, so concurrent callers wait for a single refresh, and the volatile field lets
 * validToken read it without the lock.
 */
package win.hgfdodo.wx.service;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.server.ResponseStatusException;

import win.hgfdodo.wx.bean.WxAccessToken;
import win.hgfdodo.wx.config.ApplicationConfig;

@Service
public class AccessTokenService {
    private static final Logger log = LoggerFactory.getLogger(AccessTokenService.class);
    private static final String GET_ACCESS_TOKEN = "/cgi-bin/gettoken?corpid=ID&corpsecret=SECRET";
    private final ApplicationConfig applicationConfig;
    /**
     * Null until the first successful refresh and reset to null after a failed one, so validToken
     * then reports false.
     */
    private volatile WxAccessToken wxAccessToken = null;
    private final RestTemplate restTemplate;

    public AccessTokenService(ApplicationConfig applicationConfig, RestTemplate restTemplate) {
        this.applicationConfig = applicationConfig;
        this.restTemplate = restTemplate;
    }

    public synchronized boolean refreshToken() {
        log.debug("Refresh token!");

        String url = applicationConfig.getApiHost() + GET_ACCESS_TOKEN.replace("ID", applicationConfig.getCorpid()).replace("SECRET", applicationConfig.getCorpsecret());
        wxAccessToken = restTemplate.getForObject(url, WxAccessToken.class);
        log.debug("refresh token result, errcode: {}", wxAccessToken == null ? null : wxAccessToken.getErrCode());

        if (wxAccessToken != null && wxAccessToken.getErrCode() == 0) {
            // Start is stored three seconds early, so the token expires slightly before the
            // server's limit: with expires_in 7200, validToken fails once 7197 seconds have passed
            // since the fetch.
            wxAccessToken.setStart(Instant.now().toEpochMilli() / 1000 - 3);
            return true;
        } else {
            // A null reply or a non-zero errcode discards the object, so no failed result stays
            // cached.
            wxAccessToken = null;
            return false;
        }
    }

    public boolean validToken() {
        log.debug("valid token, wx access token present: {}", wxAccessToken != null);
        return wxAccessToken != null && ((Instant.now().toEpochMilli() / 1000) - wxAccessToken.getStart() < wxAccessToken.getExpiresIn());
    }

    public synchronized String getToken() {
        if (!validToken()) {
            log.info("token expired!");
            if (!refreshToken()) {
                // Reaches the HTTP caller as a 502 response.
                throw new ResponseStatusException(HttpStatus.BAD_GATEWAY, "access token refresh failed");
            }
        }

        return wxAccessToken.getAccessToken();
    }
}
