package kd.epm.eb.common.olapdao;

public class OlapCalcOption {

    private boolean returnChangeData;

    // rules whose left members miss the request scope are skipped
    private boolean needFilterRule;

    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }

    public boolean getNeedFilterRule() {
        return needFilterRule;
    }
}
