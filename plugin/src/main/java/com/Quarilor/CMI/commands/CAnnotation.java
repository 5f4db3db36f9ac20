package com.Quarilor.CMI.commands;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the perform method of a /cmi sub-command and describes it: help texts, argument counts the
 * console and players may give (regVar, consoleVar; see CommandsHandler), tab completion and aliases.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CAnnotation {

    String info() default "";

    String args() default "";

    String[] tab() default {};

    String[] multiTab() default {};

    String[] explanation() default {};

    /** Argument counts a player may give; by default any (-666, as mail writes it). */
    int[] regVar() default { -666 };

    /** Argument counts the console may give; by default any. */
    int[] consoleVar() default { -666 };

    boolean others() default false;

    boolean alias() default false;

    String[] customAlias() default {};

    int priority() default 1000;

    boolean hidden() default false;

    boolean test() default false;

    boolean paccess() default false;

    String[] modules() default {};

    boolean ignoreHelpPage() default false;

    boolean subIgnoreHelpPage() default false;

    Class<?> redirectClass() default Void.class;

    /** Whether the command may be run off the main thread. */
    boolean asyncSupported() default false;
}
