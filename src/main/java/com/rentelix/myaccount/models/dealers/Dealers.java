/*
 * Gson turns the "content" array into a list of Content in array order. With no "content" key, the
 * list is null rather than empty.
 */
package com.rentelix.myaccount.models.dealers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the dealer search: the dealers nearest the given point, nearest first, under "content".
 */
public class Dealers {

    @SerializedName("content")
    @Expose
    private List<Content> content;

    public List<Content> getContent() {
        return content;
    }

}
