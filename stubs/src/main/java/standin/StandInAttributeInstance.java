// Stand-in game server: one attribute of an entity, base value and modifiers.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;

public class StandInAttributeInstance implements AttributeInstance {
    private final Attribute attribute;
    private final double defaultValue;
    private double base;
    private final List<AttributeModifier> modifiers = new ArrayList<>();

    public StandInAttributeInstance(Attribute attribute, double defaultValue) {
        this.attribute = attribute;
        this.defaultValue = defaultValue;
        this.base = defaultValue;
    }

    public Attribute getAttribute() {
        return attribute;
    }

    public double getBaseValue() {
        return base;
    }

    public void setBaseValue(double value) {
        base = value;
    }

    public synchronized Collection<AttributeModifier> getModifiers() {
        return new ArrayList<>(modifiers);
    }

    public synchronized void addModifier(AttributeModifier modifier) {
        for (AttributeModifier m : modifiers)
            if (m.getKey().equals(modifier.getKey()))
                throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        modifiers.add(modifier);
    }

    public synchronized void removeModifier(AttributeModifier modifier) {
        modifiers.removeIf(m -> m.getKey().equals(modifier.getKey()));
    }

    /** Base, plus ADD_NUMBER, times (1 + sum of ADD_SCALAR), times each (1 + MULTIPLY_SCALAR_1). */
    public synchronized double getValue() {
        double value = base;
        for (AttributeModifier m : modifiers)
            if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER)
                value += m.getAmount();
        double result = value;
        for (AttributeModifier m : modifiers)
            if (m.getOperation() == AttributeModifier.Operation.ADD_SCALAR)
                result += value * m.getAmount();
        for (AttributeModifier m : modifiers)
            if (m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1)
                result *= 1.0 + m.getAmount();
        // The result is not clamped to the attribute's allowed range, unlike the game, which
        // clamps values such as maximum health.
        return result;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
