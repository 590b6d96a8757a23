/*
 * Static factories that wrap Elasticsearch query and aggregation builders, so callers get a
 * configured builder from one call. The wildcard factories escape the caller's text before adding
 * leading or trailing stars, the range factories pick inclusive or exclusive bounds, and string
 * arguments for match operators and sort order are turned into the library enums. Overloads with
 * fewer arguments delegate to the fullest variant and then chain extra settings on its result.
 */
package com.calvodex.rmp.es;

import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermQueryBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.index.query.WildcardQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.terms.IncludeExclude;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESQueryUtil {

	public static final int MAX_TERMS_COUNT = 65536;

	/**
	 * The ids array goes to addIds as varargs, so the query matches documents whose id is any of
	 * them.
	 */
	public static IdsQueryBuilder getIdsQueryBuilder(String[] ids){

		IdsQueryBuilder queryBuilder = new IdsQueryBuilder();
		queryBuilder.addIds(ids);
		return queryBuilder;
	}

	public static ExistsQueryBuilder getExistsQueryBuilder(String field){

		return new ExistsQueryBuilder(field);
	}

	public static TermQueryBuilder getTermQueryBuilder(String field,Object value){

		return new TermQueryBuilder(field,value);
	}

	public static TermsQueryBuilder getTermsQueryBuilder(String field,Iterable values){

		return new TermsQueryBuilder(field,values);
	}

	/**
	 * Backslashes must be doubled first; otherwise the backslashes added before * and ? would be
	 * doubled again. Example: a*b\c becomes a*b\\c, then a\*b\\c, so the star is literal. A null
	 * input throws NullPointerException.
	 */
	private static String escapeStringForWildcardQuery(String input){

		return input.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?");
	}

	/**
	 * The value is escaped before the stars are added, so wildcard characters in it match
	 * literally. Example: 50* becomes *50\** and matches any text containing 50 followed by a
	 * star.
	 */
	public static WildcardQueryBuilder getContainsWildcardQueryBuilder(String field,String value){

		return new WildcardQueryBuilder(field,new StringBuilder().append("*").append(escapeStringForWildcardQuery(value)).append("*").toString());
	}

	public static WildcardQueryBuilder getStartsWithWildcardQueryBuilder(String field,String value){

		return new WildcardQueryBuilder(field,new StringBuilder().append(escapeStringForWildcardQuery(value)).append("*").toString());
	}

	public static WildcardQueryBuilder getEndsWithWildcardQueryBuilder(String field,String value){

		return new WildcardQueryBuilder(field,new StringBuilder().append("*").append(escapeStringForWildcardQuery(value)).toString());
	}

	/**
	 * Both bounds are inclusive, so from 1 to 5 matches 1 and 5 as well as the values between.
	 */
	public static RangeQueryBuilder getRangeQueryBuilder(String field,Object fromInclusive,Object toInclusive){

		return new RangeQueryBuilder(field).gte(fromInclusive).lte(toInclusive);
	}

	public static RangeQueryBuilder getLessThanRangeQueryBuilder(String field,Object value){

		return new RangeQueryBuilder(field).lt(value);
	}

	public static RangeQueryBuilder getGreaterThanRangeQueryBuilder(String field,Object value){

		return new RangeQueryBuilder(field).gt(value);
	}

	public static RangeQueryBuilder getLessThanOrEqualToRangeQueryBuilder(String field,Object value){

		return new RangeQueryBuilder(field).lte(value);
	}

	public static RangeQueryBuilder getGreaterThanOrEqualToRangeQueryBuilder(String field,Object value){

		return new RangeQueryBuilder(field).gte(value);
	}

	/**
	 * A null operator leaves the builder's default; otherwise AND in any letter case gives AND and
	 * every other string, such as xor, falls back to OR.
	 */
	public static MatchQueryBuilder getMatchQueryBuilder(String field,Object value,String operator){

		MatchQueryBuilder queryBuilder = new MatchQueryBuilder(field,value);
		if(operator != null){
			queryBuilder.operator(operator.equalsIgnoreCase("AND") ? Operator.AND : Operator.OR);
		}
		return queryBuilder;
	}

	public static SumAggregationBuilder getSumAggregationBuilder(String name,String sumField){

		return new SumAggregationBuilder(name).field(sumField);
	}

	public static CardinalityAggregationBuilder getCardinalityAggregationBuilder(String name,String field){

		return AggregationBuilders.cardinality(name).field(field);
	}

	/**
	 * The Long size is turned into an int through its text, so a size beyond int range, such as
	 * 3000000000, throws NumberFormatException. Partitioning is set only when numberOfPartitions
	 * is given, and a null partitionIndex then throws NullPointerException when it is unboxed for
	 * IncludeExclude.
	 */
	public static TermsAggregationBuilder getTermsAggregationBuilder(String name,String field,Long size,Integer partitionIndex,Integer numberOfPartitions){

		TermsAggregationBuilder builder = AggregationBuilders.terms(name).field(field);
		if(size != null){
			builder.size(Integer.valueOf(size.toString()));
		}
		if(numberOfPartitions != null){
			builder.includeExclude(new IncludeExclude(partitionIndex,numberOfPartitions));
		}
		return builder;
	}

	public static TermsAggregationBuilder getTermsAggregationBuilder(String name,String field){

		return ESQueryUtil.getTermsAggregationBuilder(name,field,null,null,null);
	}
	/*
	 * Useful for fetching data
	 */
	public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name,Integer size,String sortBy,String order){

		TopHitsAggregationBuilder builder = AggregationBuilders.topHits(name);
		if(size != null){
			builder.size(size);
		}
		// order is read only when sortBy is set and must then be non-null; asc in any letter case
		// sorts ascending, and any other string sorts descending.
		if(sortBy != null){
			builder.sort(sortBy,order.equalsIgnoreCase("asc") ? SortOrder.ASC : SortOrder.DESC);
		}
		return builder;
	}

	/**
	 * Builds the base top hits aggregation first, then switches returning the source on or off.
	 */
	public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name,Integer size,String sortBy,String order,boolean fetchSource){

		return ESQueryUtil.getTopHitsAggregationBuilder(name,size,sortBy,order).fetchSource(fetchSource);
	}

	public static TopHitsAggregationBuilder getTopHitsAggregationBuilder(String name,Integer size,String sortBy,String order,String[] includeSourceFields,String[] excludeSourceFields){

		return ESQueryUtil.getTopHitsAggregationBuilder(name,size,sortBy,order).fetchSource(includeSourceFields,excludeSourceFields);
	}
}
