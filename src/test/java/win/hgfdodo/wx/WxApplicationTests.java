/*
 * Drives the application through MockMvc while MockRestServiceServer answers its outgoing WeChat
 * Work calls on the shared RestTemplate bean. Each scenario queues the gettoken and getuserinfo
 * requests it expects, with canned JSON, then calls /user and verifies that every queued request
 * was made. setUp must run before each scenario so that the cached token and the expectations
 * start empty.
 */
package win.hgfdodo.wx;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.client.ExpectedCount.*;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.client.RestTemplate;

import win.hgfdodo.wx.controller.CodeController;
import win.hgfdodo.wx.controller.ContentController;
import win.hgfdodo.wx.service.AccessTokenService;

/**
 * These properties fix the corp id and secret that TOKEN_URL expects in its query string.
 */
@SpringBootTest(properties = {"wx.corpid=corp", "wx.corpsecret=secret"})
@AutoConfigureMockMvc
class WxApplicationTests {
    // Matches the default apiHost of ApplicationConfig, which these tests leave unset.
    private static final String API = "https://qyapi.weixin.qq.com/cgi-bin/";
    private static final String TOKEN_URL = API + "gettoken?corpid=corp&corpsecret=secret";

    @Autowired
    private ApplicationContext context;
    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private RestTemplate restTemplate;
    @Autowired
    private AccessTokenService accessTokenService;
    private MockRestServiceServer server;

    @BeforeEach
    void setUp() {
        // Clears the service's cached token by reflection, so a token left from an earlier
        // scenario cannot satisfy the next one and skip its expected gettoken call.
        ReflectionTestUtils.setField(accessTokenService, "wxAccessToken", null);
        // Binding takes over the RestTemplate's outgoing requests, so the service meets these
        // expectations instead of the network; a fresh binding also drops the expectations queued
        // before.
        server = MockRestServiceServer.bindTo(restTemplate).build();
    }

    private void expectToken(ExpectedCount count, String json) {
        server.expect(count, requestTo(TOKEN_URL)).andRespond(withSuccess(json, MediaType.APPLICATION_JSON));
    }

    private void expectUser(ExpectedCount count, String token, String code, String json) {
        server.expect(count, requestTo(API + "user/getuserinfo?access_token=" + token + "&code=" + code))
                .andRespond(withSuccess(json, MediaType.APPLICATION_JSON));
    }

    // Bodies are matched as substrings such as userId=alice, the field=value form of the Lombok
    // toString of WxUserInfo.
    private void getUser(String code, String body) throws Exception {
        mockMvc.perform(get("/user").param("code", code).param("state", "s"))
                .andExpect(status().isOk()).andExpect(content().string(containsString(body)));
    }

    @Test
    void contextJoinsControllersAndTokenService() {
        assertThat(context.getBean(CodeController.class)).isNotNull();
        assertThat(context.getBean(ContentController.class)).isNotNull();
        assertThat(context.getBean(AccessTokenService.class)).isNotNull();
    }

    @Test
    void userFetchesTokenThenUserInfo() throws Exception {
        // The getuserinfo request is expected with access_token=tok, the value this token answer
        // issues.
        expectToken(once(), "{\"errcode\":0,\"access_token\":\"tok\",\"expires_in\":7200}");
        expectUser(once(), "tok", "c1", "{\"errcode\":0,\"UserId\":\"alice\",\"DeviceId\":\"d1\"}");
        getUser("c1", "userId=alice");
        server.verify();
    }

    @Test
    void tokenIsCachedForItsLifetimeAndClearedOnError() throws Exception {
        expectToken(once(), "{\"errcode\":0,\"access_token\":\"tok\",\"expires_in\":7200}");
        // One token fetch serving two user lookups shows that the token is reused while it is
        // unexpired.
        expectUser(twice(), "tok", "c1", "{\"errcode\":0,\"UserId\":\"alice\"}");
        getUser("c1", "alice");
        getUser("c1", "alice");
        server.verify();

        // Fetched 3 s early: a lifetime of 3 s has passed at once, so the next request fetches anew.
        setUp();
        expectToken(once(), "{\"errcode\":0,\"access_token\":\"old\",\"expires_in\":3}");
        expectUser(once(), "old", "c1", "{\"errcode\":0,\"UserId\":\"alice\"}");
        expectToken(once(), "{\"errcode\":0,\"access_token\":\"new\",\"expires_in\":7200}");
        expectUser(once(), "new", "c2", "{\"errcode\":0,\"UserId\":\"bob\"}");
        getUser("c1", "alice");
        getUser("c2", "bob");
        server.verify();

        setUp();
        // Both token requests answer errcode 40001, so every refresh in this part fails.
        expectToken(twice(), "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
        // A failed refresh reports false and leaves no valid token behind.
        assertThat(accessTokenService.refreshToken()).isFalse();
        assertThat(accessTokenService.validToken()).isFalse();
        // With no token to be had, /user answers 502 Bad Gateway; no getuserinfo request is queued
        // for this call, and the request carries no state parameter.
        mockMvc.perform(get("/user").param("code", "c1")).andExpect(status().isBadGateway());
    }

    @Test
    void userInfoErrorShowsInBody() throws Exception {
        expectToken(once(), "{\"errcode\":0,\"access_token\":\"tok\",\"expires_in\":7200}");
        expectUser(once(), "tok", "bad", "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        // An error from getuserinfo still gives status 200, with errCode=40029 shown in the body.
        getUser("bad", "errCode=40029");
    }

    @Test
    void indexForwardsToThePage() throws Exception {
        // The root path is handled by ContentController, which forwards to the static page that
        // the next request fetches.
        mockMvc.perform(get("/")).andExpect(handler().handlerType(ContentController.class))
                .andExpect(forwardedUrl("/index.html"));
        mockMvc.perform(get("/index.html")).andExpect(content().string(containsString("OAuth")));
    }
}
