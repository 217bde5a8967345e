/*
 * Binds RemoteImage to the floor image directory taken from Paths.
 */
package com.velnolio.fastmall.utils.image;

import com.velnolio.fastmall.utils.Paths;

public class FloorImage extends RemoteImage{
    public FloorImage(){
        super(Paths.REMOTE_FLOOR_IMAGES_DIRECTORY);
    }
}
