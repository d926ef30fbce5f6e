/*
 * Advert data in public fields; only imagePath has a getter.
 */
package com.dorranor.modelClass;

public class ModelAdvertise {

    public String imagePath;
    public String ImageUrl;

    public String getImagePath() {
        return imagePath;
    }
}
