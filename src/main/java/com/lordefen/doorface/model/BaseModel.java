package com.lordefen.doorface.model;

/**
 * The server's reply envelope.
 */
public class BaseModel {
    public boolean flag;
    public String msg;
}
