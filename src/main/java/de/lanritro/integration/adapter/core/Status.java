package de.lanritro.integration.adapter.core;

/**
 * The status of an adapter call. An HTTP adapter stores the response code here; the adapters map
 * it to ok, error or timeout-exceed.
 */
public class Status {

    public static final int OK = 0;
    public static final int ERROR = -1;
    public static final int TIMEOUT_EXCEED = -2;

    private int status = OK;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOk() {
        status = OK;
    }

    public void setError() {
        status = ERROR;
    }

    public void setTimeoutExceed() {
        status = TIMEOUT_EXCEED;
    }

    public boolean isError() {
        return status == ERROR;
    }

    @Override
    public String toString() {
        switch (status) {
            case OK:
                return "OK";
            case ERROR:
                return "ERROR";
            case TIMEOUT_EXCEED:
                return "TIMEOUT_EXCEED";
            default:
                return String.valueOf(status);
        }
    }
}
