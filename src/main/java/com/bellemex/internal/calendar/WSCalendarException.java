package com.bellemex.internal.calendar;

/**
 * Custom exception class for calendar APIs
 */
public class WSCalendarException extends Exception {
    /**
     * Exception code list
     */
    public enum ErrorCode {
        OK, INVALID_CALENDAR_DATATYPE, INVALID_LONG, INAVLID_STRING, CALENDAR_EVENT_ADD_FAIL, CALENDAR_REMINDER_ADD_FAIL, ICS_PARSING_EXP, NETWORK_EXCEPTION, IO_EXCEPTION, FILE_NOT_FOUND
    }

    /**
     * A string that indicates the error arguments name
     */
    private String errorArgumentId = "";
    /**
     * Exceptions error code
     */
    private ErrorCode errorCode;

    /**
     * OK marks "no error". getErrorMessage returns an empty string for it.
     */
    public WSCalendarException() {
        errorCode = ErrorCode.OK;
    }

    /**
     * @param err        the error code
     * @param argumentId the argument name that creates the exception
     */
    public WSCalendarException(ErrorCode err, String argumentId) {
        errorCode = err;
        errorArgumentId = argumentId;
    }

    /**
     * @param errorCode the error code
     */
    public WSCalendarException(ErrorCode errorCode) {
        // The argument name stays at its empty default, so messages that embed it show nothing in
        // its place.
        this.errorCode = errorCode;
    }

    /**
     * @return error argument name
     */
    public String getErrorArgumentId() {
        return errorArgumentId;
    }

    /**
     * @return errorCode
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * get the exceptions error message
     *
     * @return the message for the error code, or an empty string if there is none
     */
    public String getErrorMessage() {
        // A switch on a null errorCode throws NullPointerException. Codes with no case here (OK,
        // CALENDAR_EVENT_ADD_FAIL, CALENDAR_REMINDER_ADD_FAIL) fall to default and give an empty
        // message.
        switch (errorCode) {
            case INVALID_CALENDAR_DATATYPE:
                return "Argument is not a valid " + errorArgumentId + " object.";
            case INVALID_LONG:
                return "Argument " + errorArgumentId + " is not a valid long datatype.";
            case INAVLID_STRING:
                return "Argument " + errorArgumentId + " is not a valid String datatype.";
            case ICS_PARSING_EXP:
                return "Not a valid ICS file.";
            case NETWORK_EXCEPTION:
                return "Network exception occured.";
            case IO_EXCEPTION:
                return "IO exception occured. Unable to read file.";
            case FILE_NOT_FOUND:
                // The argument id here holds the file name rather than an argument name.
                return "File not found : " + errorArgumentId;
            default:
                return "";
        }
    }

    /**
     * @param argumentId Error argument name
     */
    public void setErrorArgumentId(String argumentId) {
        errorArgumentId = argumentId;
    }

    /**
     * @param err the error code
     */
    public void setErrorCode(ErrorCode err) {
        errorCode = err;
    }
}
