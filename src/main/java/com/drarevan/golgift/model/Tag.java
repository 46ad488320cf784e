/*
 * Holds one tag as a plain value: the title, type, code, image and color are set by the
 * constructor and read through getters, and no method changes them afterwards. The nested Type
 * enum ties each tag type to a number.
 */
package com.drarevan.golgift.model;

public class Tag {
    /**
     * The value is the tag type number the server uses.
     */
    public enum Type {
        /**
         * OCCASION is the only constant, so getValue can only return 1.
         */
        OCCASION(1);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private int id;
    private String title;
    private Type type;
    private String code;
    private Image image;
    private int color;

    public Tag(int id, String title, Type type, String code, Image image, int color) {
        this.id = id;
        this.title = title;
        this.type = type;
        this.code = code;
        this.image = image;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public Image getImage() {
        return image;
    }

    public int getColor() {
        return color;
    }
}
