/*
 * A holder for one formula member and its dimension's number and short number, with a variable
 * flag. It has only setters, and JsonUtils can still write it by field. RuleRightItemDto keeps a
 * list of these for each right-side item.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

public class FormulaMemberDto {

    private Long id;

    private String number;

    private String longNumber;

    private String name;

    private String dimNumber;

    private String dimShortNumber;

    /**
     * Defaults to false when unset.
     */
    private boolean variable;

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public void setDimShortNumber(String dimShortNumber) {
        this.dimShortNumber = dimShortNumber;
    }

    public void setVariable(boolean variable) {
        this.variable = variable;
    }
}
