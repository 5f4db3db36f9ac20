// Stand-in for the game server API (org.bukkit.inventory): what an ingredient slot accepts.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.Material;

public interface RecipeChoice extends Predicate<ItemStack>, Cloneable {
    /** An item that shows what fits. */
    ItemStack getItemStack();

    RecipeChoice clone();

    @Override
    boolean test(ItemStack itemStack);

    /** Any of the listed materials. */
    class MaterialChoice implements RecipeChoice {
        private List<Material> choices;

        public MaterialChoice(Material choice) {
            this(Collections.singletonList(choice));
        }

        public MaterialChoice(Material... choices) {
            this(Arrays.asList(choices));
        }

        public MaterialChoice(List<Material> choices) {
            if (choices == null || choices.isEmpty())
                throw new IllegalArgumentException("Must have at least one choice");
            // Null or air materials in the list are accepted here, while the game API rejects them
            // with an exception.
            this.choices = new ArrayList<>(choices);
        }

        @Override
        public boolean test(ItemStack t) {
            return t != null && choices.contains(t.getType());
        }

        @Override
        public ItemStack getItemStack() {
            // With several choices the real method also marks the returned item's damage as a
            // wildcard; this stub gives a plain stack of the first material in every case.
            return new ItemStack(choices.get(0), 1);
        }

        public List<Material> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        @Override
        public MaterialChoice clone() {
            try {
                MaterialChoice clone = (MaterialChoice) super.clone();
                clone.choices = new ArrayList<>(choices);
                return clone;
            } catch (CloneNotSupportedException ex) {
                throw new AssertionError(ex);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MaterialChoice && choices.equals(((MaterialChoice) o).choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }
    }

    /** Any of the listed items, compared with their data (amount ignored). */
    class ExactChoice implements RecipeChoice {
        private List<ItemStack> choices;

        public ExactChoice(ItemStack stack) {
            this(Collections.singletonList(stack));
        }

        public ExactChoice(ItemStack... stacks) {
            this(Arrays.asList(stacks));
        }

        public ExactChoice(List<ItemStack> choices) {
            if (choices == null || choices.isEmpty())
                throw new IllegalArgumentException("Must have at least one choice");
            this.choices = new ArrayList<>();
            // An air item is accepted here, unlike the game API, which rejects it; a null item
            // ends in a NullPointerException from clone rather than the API's argument error.
            for (ItemStack c : choices)
                this.choices.add(c.clone());
        }

        @Override
        public ItemStack getItemStack() {
            return choices.get(0).clone();
        }

        public List<ItemStack> getChoices() {
            return Collections.unmodifiableList(choices);
        }

        @Override
        public boolean test(ItemStack t) {
            for (ItemStack match : choices)
                if (t != null && t.isSimilar(match))
                    return true;
            return false;
        }

        @Override
        public ExactChoice clone() {
            try {
                ExactChoice clone = (ExactChoice) super.clone();
                clone.choices = new ArrayList<>(choices);
                return clone;
            } catch (CloneNotSupportedException ex) {
                throw new AssertionError(ex);
            }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ExactChoice && choices.equals(((ExactChoice) o).choices);
        }

        @Override
        public int hashCode() {
            return choices.hashCode();
        }
    }
}
