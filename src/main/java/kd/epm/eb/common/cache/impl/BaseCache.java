/*
 * Id, number and name shared by the model, dimensions and members. Jackson fills the fields
 * directly because there are no setters.
 */
package kd.epm.eb.common.cache.impl;

public class BaseCache {

    private Long id;

    private String number;

    private String name;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
