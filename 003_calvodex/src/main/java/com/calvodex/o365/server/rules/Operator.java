/*
 * Maps rule operator names to the integer codes stored with conditions, and back again. A static
 * block fills VALUES_MAP from every constant when the enum loads, so getOperator(int) is a single
 * map lookup. That lookup returns null for a code that no constant carries.
 */
package com.calvodex.o365.server.rules;

import java.util.HashMap;

public enum Operator
{
	BETWEEN(14),
	CONTAINS(12),
	CONTAINS_IGNORE_CASE(23),
	DEFAULT_FALSE(201),
	DEFAULT_TRUE(203),
	ENDS_WITH(11),
	EQUAL(0),
	EQUALS_IGNORE_CASE(18),
	GREATER_EQUAL(4),
	GREATER_THAN(5),
	IN(8),
	IN_KEYWORDS(102),
	LESS_EQUAL(6),
	LESS_THAN(7),
	LIKE(2),
	NOT_BETWEEN(15),
	NOT_CONTAINS(13),
	NOT_CONTAINS_IGNORE_CASE(200),
	NOT_EQUAL(1),
	NOT_EQUALS_IGNORE_CASE(202),
	NOT_IN(9),
	NOT_IN_KEYWORDS(103),
	NOT_LIKE(3),
	REGEX_MATCH(20),
	REGEX_CUSTOM(21),
	CHARS_LESS_EQUAL(22),
	REGEX_NOT_MATCH(101),
	STARTS_WITH(10),
	IS_EMPTY(16),
	IS_NOT_EMPTY(17),
	NOT_STARTS_WITH(19),
	NEXT(300),
	COUNT(301),
	MAX(302),
	AVG(303);

	public final static HashMap<Integer,Operator> VALUES_MAP = new HashMap<>();
	static
	{
		for(Operator operator : Operator.values())
		{
			VALUES_MAP.put(operator.getOperator(),operator);
		}
	}

	int operator;

	Operator(int code)
	{
		this.operator = code;
	}

	public static Operator getOperator(int code)
	{
		return VALUES_MAP.get(code);
	}

	public int getOperator()
	{
		return this.operator;
	}
}
