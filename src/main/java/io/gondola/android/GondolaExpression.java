/*
 * Supplies the value operations an expression parser calls: wrapping numbers and strings, reading
 * variables from the shared client's state, comparing values and negating them. A value counts as
 * a string when sval is non-null and as a number in dval otherwise. Booleans are carried as
 * doubles, 1 for true and 0 for false.
 */
package io.gondola.android;

public class GondolaExpression {

	protected ParserVal result = null;

	protected ParserVal yylval;
	
	public GondolaExpression() {
		
	}
	
	public static double boolToDouble(boolean b) {
		return b ? 1 : 0;
	}
	
	public static boolean doubleToBool(double d) {
		return d != 0.0;
	}
	
	public ParserVal createNumber(double val) {
		return new ParserVal(val);
	}
	
	public ParserVal createString(String val) {
		return new ParserVal(val);
	}
	
	/**
	 * A missing variable becomes an empty value that reads as the number 0. Strings stay strings.
	 * Anything else is converted through its toString into a double, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public ParserVal lookupVariable(String name) {
		Object value = GondolaClient.getSharedClient().currentState(name);
		if (value == null)
			return new ParserVal();
		
		if (value instanceof String)
			return new ParserVal((String)value);
		else
			return new ParserVal(Double.parseDouble(value.toString()));
	}
	
	/**
	 * The result starts at 0, and each branch sets it only for operators it handles. With numbers
	 * 3 and 5, LT gives 1 and GE gives 0. Strings compare lexicographically, so "apple" LT
	 * "banana" gives 1. AND and OR apply only to numbers. Mixing a string with a number always
	 * gives 0.
	 */
	public ParserVal compareValues(int op, ParserVal e1, ParserVal e2) {
		ParserVal result = new ParserVal();
		
		if (e1.sval == null && e2.sval == null) {
			if (op == Yylex.EQ) {
				result.dval = boolToDouble(e1.dval == e2.dval);
			}
			if (op == Yylex.LT) {
				result.dval = boolToDouble(e1.dval < e2.dval);
			}
			if (op == Yylex.GT) {
				result.dval = boolToDouble(e1.dval > e2.dval);
			}
			if (op == Yylex.LE) {
				result.dval = boolToDouble(e1.dval <= e2.dval);
			}
			if (op == Yylex.GE) {
				result.dval = boolToDouble(e1.dval >= e2.dval);
			}		
			if (op == Yylex.NE) {
				result.dval = boolToDouble(e1.dval != e2.dval);
			}
			if (op == Yylex.AND) {
				result.dval = boolToDouble(doubleToBool(e1.dval) && doubleToBool(e2.dval));
			}
			if (op == Yylex.OR) {
				result.dval = boolToDouble(doubleToBool(e1.dval) || doubleToBool(e2.dval));
			}				
		}
		else if (e1.sval != null && e2.sval == null || e1.sval == null && e2.sval != null) {
			// Don't know how to compare a string and a number
			
		}
		else if (e1.sval != null && e2.sval != null) {
			if (op == Yylex.EQ) {
				result.dval = boolToDouble(e1.sval.equals(e2.sval));
			}
			if (op == Yylex.LT) {
				result.dval = boolToDouble(e1.sval.compareTo(e2.sval) < 0);
			}
			if (op == Yylex.GT) {
				result.dval = boolToDouble(e1.sval.compareTo(e2.sval) > 0);
			}
			if (op == Yylex.LE) {
				result.dval = boolToDouble(e1.sval.compareTo(e2.sval) <= 0);
			}
			if (op == Yylex.GE) {
				result.dval = boolToDouble(e1.sval.compareTo(e2.sval) >= 0);
			}		
			if (op == Yylex.NE) {
				result.dval = boolToDouble(e1.sval.compareTo(e2.sval) != 0);
			}			
		}
				
		return result;
	}
	
	/**
	 * For a number, 0 becomes 1 and any non-zero value becomes 0. A string operand yields 0.
	 */
	public ParserVal negateValue(ParserVal v) {
		ParserVal result = new ParserVal();
		if (v.sval == null) {
			result.dval = boolToDouble(!doubleToBool(v.dval));
		}

		return result;
	}
}
