package com.drarevan.golgift.model;

/**
 * A slide of the main slideshow; the type tells what the target id points to.
 */
public class SlideShow {
    /**
     * Says which kind of item the target id names, so the id is read by the type; NONE names no
     * kind.
     */
    public enum Type {
        TAG, PRODUCT, CATEGORY, NONE
    }

    private int id;
    private String targetId;
    private Image image;
    private Type type;

    public SlideShow(int id, String targetId, Image image, Type type) {
        this.id = id;
        this.targetId = targetId;
        this.image = image;
        this.type = type;
    }

    public String getTargetId() {
        return targetId;
    }

    public Image getImage() {
        return image;
    }

    public Type getType() {
        return type;
    }
}
