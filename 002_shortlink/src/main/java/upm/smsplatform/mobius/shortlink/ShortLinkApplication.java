package upm.smsplatform.mobius.shortlink;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

/**
 * Starts the Spring context with its embedded Tomcat; ShortLinkServlet is registered from its
 * WebServlet annotation and gets its beans by setter injection.
 */
@SpringBootApplication
@ServletComponentScan
public class ShortLinkApplication {

    public static void main(String[] args) {
        SpringApplication.run(ShortLinkApplication.class, args);
    }
}
