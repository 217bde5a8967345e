/*
 * Declares an empty class with no fields or methods.
 */
package com.velnolio.fastmall.utils.server;

public class FileServerHandler {
}
