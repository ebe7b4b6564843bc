/*
 * Builds a Spring annotation context by scanning three package roots, publishes it through
 * Application.setContext, and only then creates and starts an embedded Tomcat with the servlet
 * mappings. The constructor does all of this in a fixed order, so the context is set before the
 * connector accepts its first request. The returned object keeps only the Tomcat instance, which
 * getPort uses to read the bound port and main uses for its blocking wait.
 */
package com.sytenix;

import java.io.File;
import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.FormServlet;
import cn.cerc.mis.core.ServiceServlet;
import cn.cerc.mis.core.SignInServlet;
import cn.cerc.mis.core.StaticServlet;

/**
 * Starts the program: the Spring context over com.sytenix, site.diteng and cn.cerc, and embedded Tomcat serving
 * /forms/<BeanId>[.<method>], /forms/SignIn, POST /services/<Service>.<method> and /static/* (also the pages' relative
 * /forms/images/* and /forms/jui/*).
 */
public class WebApplication {
    /**
     * Kept so getPort can read the bound port after start, and so main can block on the server.
     */
    private final Tomcat tomcat;

    private WebApplication(int port) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Bean id: the @Component value, otherwise the class's simple name (not decapitalized).
        context.setBeanNameGenerator(new AnnotationBeanNameGenerator() {
            @Override
            protected String buildDefaultBeanName(BeanDefinition definition) {
                String name = definition.getBeanClassName();
                // Example: for a nested class com.x.Outer$Inner this line leaves Outer$Inner, and
                // the next line leaves Inner; a top-level class has no '$', so lastIndexOf gives
                // -1 and the whole simple name stays.
                name = name.substring(name.lastIndexOf('.') + 1);
                return name.substring(name.lastIndexOf('$') + 1);
            }
        });
        // scan only registers bean definitions and refresh creates the beans; both must finish
        // before setContext hands the context out.
        context.scan("com.sytenix", "site.diteng", "cn.cerc");
        context.refresh();
        Application.setContext(context);

        tomcat = new Tomcat();
        // Each start gets a fresh temporary base directory, so two instances in one process do not
        // share work files.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        // Request URIs are decoded as UTF-8, so non-ASCII form names or parameters in the path
        // arrive intact.
        tomcat.getConnector().setURIEncoding("UTF-8");
        // Root context path "", with the current working directory as the document base.
        Context web = tomcat.addContext("", new File(".").getAbsolutePath());
        Tomcat.addServlet(web, "forms", new FormServlet());
        web.addServletMappingDecoded("/forms/*", "forms");
        // The empty pattern is the servlet spec's exact match for the context root, so "/" is also
        // handled by the form servlet.
        web.addServletMappingDecoded("", "forms");
        Tomcat.addServlet(web, "signIn", new SignInServlet());
        web.addServletMappingDecoded("/forms/SignIn", "signIn");
        Tomcat.addServlet(web, "services", new ServiceServlet());
        web.addServletMappingDecoded("/services/*", "services");
        Tomcat.addServlet(web, "static", new StaticServlet());
        web.addServletMappingDecoded("/static/*", "static");
        web.addServletMappingDecoded("/forms/images/*", "static");
        web.addServletMappingDecoded("/forms/jui/*", "static");
        Tomcat.addServlet(web, "files", new cn.cerc.db.mongo.MongoFileServlet());
        web.addServletMappingDecoded("/files/*", "files");
        // Content types for the stylesheets, scripts and images that the static servlet returns.
        web.addMimeMapping("css", "text/css");
        web.addMimeMapping("js", "text/javascript");
        web.addMimeMapping("png", "image/png");
        // start binds the connector; with port 0 the real port is known only after this call.
        tomcat.start();
    }

    // Starts on the given port (0 = a free one).
    public static WebApplication start(int port) throws Exception {
        return new WebApplication(port);
    }

    public int getPort() {
        // getLocalPort gives the port actually bound, so a start with port 0 reports the free port
        // that was picked.
        return tomcat.getConnector().getLocalPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        // Reads server.port from ServerConfig with a default of 8080; a non-numeric value throws
        // NumberFormatException before anything starts.
        WebApplication app = start(Integer.parseInt(ServerConfig.get("server.port", "8080")));
        System.out.println("Open " + app.getUrl());
        // Blocks the main thread until the server receives its shutdown command.
        app.tomcat.getServer().await();
    }
}
