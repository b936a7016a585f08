/*
 * Holds the expandable banner's child entrance type and transformable flag, set once through the
 * Builder and read by getters. toString encodes both; e.g. entrance 2, not transformable, gives
 * "expandableAd_childEntrance2_transform0".
 */
package io.oblavio.sdk;

class ExpandableAdOptions {

    private int childEntranceType;
    private boolean transformable = true;

    private ExpandableAdOptions(Builder builder) {
        childEntranceType = builder.childEntranceType;
        transformable = builder.transformable;
    }

    int getChildEntranceType() {
        return childEntranceType;
    }

    boolean getTransformable() {
        return transformable;
    }

    @Override
    public String toString() {
        return "expandableAd_childEntrance" +
                childEntranceType +
                "_transform" +
                (transformable ? '1' : '0');
    }

    public static class Builder {

        private int childEntranceType;
        /**
         * Builder defaults are entrance 0 and transformable true; the outer class's own
         * initializers are always overwritten by the constructor.
         */
        private boolean transformable = true;

        /**
         * Stores the value as is; the IntDef annotation is checked only by lint, not at runtime.
         */
        public Builder childEntranceType(@Oblavio.ExpandableAdEntranceTypes int childEntranceType) {
            this.childEntranceType = childEntranceType;
            return this;
        }

        public Builder transformable(boolean transformable) {
            this.transformable = transformable;
            return this;
        }

        public ExpandableAdOptions build() {
            return new ExpandableAdOptions(this);
        }
    }

}
