/*
 * Enables Spring MVC and maps request paths under images/ to files in an images folder resolved
 * against the process working directory, so a request for images/logo.png serves
 * ./images/logo.png.
 */
package br.com.prinovia.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@Configuration
@EnableWebMvc
public class WebMvcConfig extends WebMvcConfigurerAdapter {
 
	@Override
    public void addResourceHandlers(ResourceHandlerRegistry resourceHandlerRegistry) {
        resourceHandlerRegistry.addResourceHandler("images/**").addResourceLocations("file:images/");
    }
}
