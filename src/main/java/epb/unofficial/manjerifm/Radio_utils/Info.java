/*
 * Mutable static station settings; Phone.start points StreamUrl at its local server.
 */
package epb.unofficial.manjerifm.Radio_utils;

/**
 * The station's settings.
 */
public class Info
{
    public static String StationName    = "Radio";
    public static String StreamUrl      = "http://localhost:8000/stream";
}
