/*
 * Central directory names. The remote base can be overridden by the "fastmall.files" system
 * property, and the subdirectory names are relative to a base. The local directory holds
 * Tracking's per-device log file.
 */
package com.velnolio.fastmall.utils;

/**
 * Class handling all the remote and local directories used for files handling
 * in the application.
 */
public class Paths {

	public static String REMOTE_FILES_DIRECTORY = System.getProperty("fastmall.files", "http://www.files.example/iPhone/interface/uploads/");
	public static String REMOTE_FLOOR_IMAGES_DIRECTORY = "floors/";
	public static String LOCAL_FLOOR_IMAGES_DIRECTORY = "floors/";
	public static String REMOTE_STORE_LOGO_IMAGES_DIRECTORY = "logos/";

	public static String LOCAL_FILES_DIRECTORY = "/data/data/com.velnolio.fastmall/files/";
}
