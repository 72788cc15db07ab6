/*
 * Turns a bean-validation ConstraintViolationException into a 400 plain-text reply. The reply is a
 * translated header followed by one translated line per violation, naming its property path and
 * message, with the lines joined by semicolons.
 */
package com.torrotix.ds.web.rest.mappers;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ConstraintViolationExceptionMapper
    extends UCDExceptionMapper<ConstraintViolationException>  {

    final TranslateUtil translateUtil;

    public ConstraintViolationExceptionMapper() {
        this(TranslateUtil.getInstance());
    }

    /**
     * Lets a different TranslateUtil be supplied. A null argument makes the constructor throw
     * NullPointerException, so no instance is ever created without one.
     */
    ConstraintViolationExceptionMapper(TranslateUtil translateUtil) {
        this.translateUtil = translateUtil;
        Objects.requireNonNull(translateUtil);
    }

    @Override
    protected Response generateResponse(ConstraintViolationException e) {
        String respEntity = translateUtil.getValue("Constraint validation exception: ");
        // An empty violation set appends nothing, so only the header is sent. Two violations give
        // header + property "a" has violation: x; property "b" has violation: y.
        respEntity += e.getConstraintViolations().stream()
            .map(violation -> translateUtil.getValue("property \"%1\" has violation: %2",
                violation.getPropertyPath(), violation.getMessage()))
            .collect(Collectors.joining("; "));
        return Response.status(BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(respEntity).build();
    }
}
