/*
 * Configures the Spring context built in FrameworksApplication. It turns on MVC, springfox
 * documentation and Spring Security, and defines the security filter chain that the filter proxy
 * delegates to. The component scan skips the default stereotypes and takes only classes in this
 * package annotated with @RestController.
 */
package testapp.frameworks;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * The Spring application: its REST controller (ShopController) documented by springfox, with
 * /rest/admin open only to local callers through Spring Security.
 */
@Configuration
@ComponentScan(basePackageClasses = SpringApp.class, useDefaultFilters = false,
        includeFilters = @ComponentScan.Filter(RestController.class))
@EnableWebMvc
@EnableSwagger2
@EnableWebSecurity
public class SpringApp {

    @Bean
    public Docket docket() {
        // A Swagger 2 docket with its default selection documents every handler it finds, which is
        // why ShopController's endpoints come out documented.
        return new Docket(DocumentationType.SWAGGER_2);
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        // CSRF protection is off, so requests need no token. /rest/admin is allowed only from the
        // local address named in the rule, and every other path is open.
        http.csrf().disable().authorizeRequests()
                .antMatchers("/rest/admin").hasIpAddress("127.0.0.1")
                .anyRequest().permitAll();
        return http.build();
    }
}
