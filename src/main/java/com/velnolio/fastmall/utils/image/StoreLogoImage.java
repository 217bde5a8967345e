/*
 * Binds RemoteImage to the store logo image directory taken from Paths.
 */
package com.velnolio.fastmall.utils.image;

import com.velnolio.fastmall.utils.Paths;

public class StoreLogoImage extends RemoteImage{
    public StoreLogoImage(){
        super(Paths.REMOTE_STORE_LOGO_IMAGES_DIRECTORY);
    }
}
