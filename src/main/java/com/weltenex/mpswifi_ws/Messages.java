/*
 * Title and body of one saved message; buttonId starts at 0 and color blank.
 */
package com.weltenex.mpswifi_ws;

public class Messages {
    String messageTitle;
    String messageBody;
    int buttonId=0;
    String color;

    public Messages(String _messageTitle, String _messageBody){
        messageBody=_messageBody;
        messageTitle=_messageTitle;
        color="";
    }



}
