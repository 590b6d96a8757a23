/*
 * A single-line template component that uses AbstractComponent's behaviour unchanged.
 */
package com.calvodex.o365.server.templates.components;

public class SingleLineComponent extends AbstractComponent {



}
