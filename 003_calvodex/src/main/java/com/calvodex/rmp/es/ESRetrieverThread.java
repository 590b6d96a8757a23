/*
 * Runnable wrapper that calls the given retriever's executeWithRetry on whatever thread runs it.
 */
package com.calvodex.rmp.es;

public class ESRetrieverThread implements Runnable {
	private ESRetriever retriever;

	public ESRetrieverThread(ESRetriever retriever){
		this.retriever=retriever;
	}

	@Override
	public void run(){
		retriever.executeWithRetry();

	}
}
