/*
 * Starts the Spring Boot application, which scans this package for the controllers, services and
 * settings beans.
 */
package win.hgfdodo.wx;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WxApplication {

    public static void main(String[] args) {
        SpringApplication.run(WxApplication.class, args);
    }
}
