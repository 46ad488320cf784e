package com.drarevan.golgift.model;

/**
 * One feedback file (photo, audio or video) of an order.
 */
public class Feedback {
    /**
     * The value is the asset type number the server uses.
     */
    public enum Type {
        /**
         * The numbers must match the server's. getFromInt maps them back and gives null for any
         * other number.
         */
        IMAGE(1), AUDIO(2), VIDEO(3);

        private final int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null for a number that is not a known type.
         */
        public static Type getFromInt(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    private int id;
    private Type type;
    /**
     * The order this file belongs to.
     */
    private int orderId;

    public Feedback(int id, Type type, int orderId) {
        this.id = id;
        this.type = type;
        this.orderId = orderId;
    }

    public Type getType() {
        return type;
    }
}
