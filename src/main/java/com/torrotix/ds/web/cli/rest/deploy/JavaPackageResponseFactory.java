/*
 * Adds a shortcut to ResponseFactory that turns a JavaPackage into an OK response with its JSON
 * body. The uploader uses it to report the package it stored.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.ds.subsys.deploy.java.JavaPackage;

import java.util.Objects;

import javax.ws.rs.core.Response;

class JavaPackageResponseFactory extends ResponseFactory {

    final static JavaPackageResponseFactory INSTANCE = new JavaPackageResponseFactory();

    private final JavaPackageJsonSerializer serializer;

    JavaPackageResponseFactory() {
        this(JavaPackageJsonSerializer.INSTANCE);
    }

    JavaPackageResponseFactory(JavaPackageJsonSerializer serializer) {
        this.serializer = Objects.requireNonNull(serializer);
    }

    Response createOkResponse(JavaPackage pkg) {
        return createOkResponse(serializer.serializeJavaPackage(pkg));
    }
}
