package kd.epm.eb.common.olapdao;

public class OlapWriteOption {

    // a cell with a locked member: true throws, false leaves it out
    private boolean dataLockThrowErr = true;

    public boolean isDataLockThrowErr() {
        return dataLockThrowErr;
    }

    public void setDataLockThrowErr(boolean dataLockThrowErr) {
        this.dataLockThrowErr = dataLockThrowErr;
    }
}
