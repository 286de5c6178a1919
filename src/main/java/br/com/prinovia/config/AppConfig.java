/*
 * Spring configuration that scans the br.com.prinovia package tree and registers its annotated
 * components.
 */
package br.com.prinovia.config;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan(basePackages = { "br.com.prinovia" })
public class AppConfig { }
