package com.mirovio.cms.esni.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An XML error body of the ESNI server.
 */
@XmlRootElement(name = "error")
@XmlAccessorType(XmlAccessType.FIELD)
public class ErrorResponseEntity {

    private String message;

    public String getMessage() {
        return message;
    }
}
