/*
 * Registers one default RestTemplate bean, which the token service and the user controller receive
 * through their constructors.
 */
package win.hgfdodo.wx.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration
public class BeanConfig {

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

}
