/*
 * Static addresses. baseUrl is read once, when RetrofitProvider builds its single instance. The
 * others are absolute addresses for info, logging and a store search.
 */
package com.brinevo.eczane.e;

public class UrlConstants {
    public static String baseUrl = "https://api.pharmacy.example/eczanewebapi/api/";
    public static String infoUrl = "https://info.example/InfoViewWebAPI/InfoView/15";
    public static String appLogUrl = "https://logging.example/applogging/AppLoggingService.svc/AppLogging";
    public static String locationLogUrl = "https://logging.example/applogging/AppLoggingService.svc/LocationLogging";
    public static String storeUrl = "http://play.google.com/store/search?q=pub:ExamplePublisher";
}
