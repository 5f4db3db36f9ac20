// Replacement of the maker's library: works out the value of an arithmetic expression typed as text.
package net.Quarilor.CMILib.Equations;

/**
 * An expression of numbers, + - * / % ^ (power), parentheses, the constants pi and e and the
 * functions sqrt, abs, round, floor, ceil, sin, cos, tan, log (base 10) and ln, such as
 * "2+3*(4-1)^2". Spaces are ignored. getValue() works it out; an expression that is not written
 * right, or divides by zero, throws an IllegalArgumentException.
 */
public class Parser {

    private final String expression;
    private int pos;

    public Parser(String expression) {
	if (expression == null)
	    throw new IllegalArgumentException("No expression");
	this.expression = expression.replace(" ", "").toLowerCase();
    }

    public double getValue() {
	pos = 0;
	if (expression.isEmpty())
	    throw new IllegalArgumentException("Empty expression");
	double value = sum();
	if (pos < expression.length())
	    throw new IllegalArgumentException("Unexpected '" + expression.charAt(pos) + "' at " + (pos + 1));
	return value;
    }

    private boolean eat(char c) {
	if (pos < expression.length() && expression.charAt(pos) == c) {
	    pos++;
	    return true;
	}
	return false;
    }

    private double sum() {
	double value = product();
	while (true) {
	    if (eat('+'))
		value += product();
	    else if (eat('-'))
		value -= product();
	    else
		return value;
	}
    }

    private double product() {
	double value = power();
	while (true) {
	    if (eat('*'))
		value *= power();
	    else if (eat('/')) {
		double d = power();
		if (d == 0)
		    throw new IllegalArgumentException("Division by zero");
		value /= d;
	    } else if (eat('%')) {
		double d = power();
		if (d == 0)
		    throw new IllegalArgumentException("Division by zero");
		value %= d;
	    } else
		return value;
	}
    }

    /** Power binds to the right: 2^3^2 is 2^9. */
    private double power() {
	double base = unary();
	if (eat('^'))
	    return Math.pow(base, power());
	return base;
    }

    private double unary() {
	if (eat('-'))
	    return -unary();
	if (eat('+'))
	    return unary();
	return atom();
    }

    private double atom() {
	if (eat('(')) {
	    double value = sum();
	    if (!eat(')'))
		throw new IllegalArgumentException("Missing )");
	    return value;
	}
	int start = pos;
	if (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
	    while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.'))
		pos++;
	    return Double.parseDouble(expression.substring(start, pos));
	}
	while (pos < expression.length() && Character.isLetter(expression.charAt(pos)))
	    pos++;
	String name = expression.substring(start, pos);
	if (name.isEmpty())
	    throw new IllegalArgumentException(pos < expression.length() ? "Unexpected '" + expression.charAt(pos) + "' at " + (pos + 1) : "Unexpected end");
	switch (name) {
	case "pi":
	    return Math.PI;
	case "e":
	    return Math.E;
	default:
	    break;
	}
	double arg = unary();
	switch (name) {
	case "sqrt":
	    return Math.sqrt(arg);
	case "abs":
	    return Math.abs(arg);
	case "round":
	    return Math.round(arg);
	case "floor":
	    return Math.floor(arg);
	case "ceil":
	    return Math.ceil(arg);
	case "sin":
	    return Math.sin(Math.toRadians(arg));
	case "cos":
	    return Math.cos(Math.toRadians(arg));
	case "tan":
	    return Math.tan(Math.toRadians(arg));
	case "log":
	    return Math.log10(arg);
	case "ln":
	    return Math.log(arg);
	default:
	    throw new IllegalArgumentException("Unknown function " + name);
	}
    }
}
