/*
 * Holds text fields describing one cartoon item, filled either by the six-argument constructor or
 * by the no-argument constructor plus setters.
 */
package com.valrovo.jidepi.sliding.fragment;

import java.io.Serializable;

/**
 * Implementing Serializable lets instances be written out whole, so any field added must also be
 * serializable, as String is.
 */
public class MyInfoTime implements Serializable{
	
	  private String id;
      /**
       * The six-argument constructor does not set this field; only setComic_height does, so it is
       * null otherwise.
       */
      private String comic_height;

	private String cartoon_condition;
	  /**
	   * Kept as a raw string; no parsing or format check is done here.
	   */
	  private String time;
	  private String head_img;
	  private String author_name;
	  private String cartoon_name;
      
	  
	  
	  
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getCartoon_condition() {
		return cartoon_condition;
	}
	public void setCartoon_condition(String cartoon_condition) {
		this.cartoon_condition = cartoon_condition;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getHead_img() {
		return head_img;
	}
	public void setHead_img(String head_img) {
		this.head_img = head_img;
	}
	public String getAuthor_name() {
		return author_name;
	}
	public void setAuthor_name(String author_name) {
		this.author_name = author_name;
	}
	public String getCartoon_name() {
		return cartoon_name;
	}
	public void setCartoon_name(String cartoon_name) {
		this.cartoon_name = cartoon_name;
	}
	/**
	 * Assigns every field except comic_height, which stays null.
	 */
	public MyInfoTime(String id, String cartoon_condition, String time,
			String head_img, String author_name, String cartoon_name) {
		super();
		this.id = id;
		this.cartoon_condition = cartoon_condition;
		this.time = time;
		this.head_img = head_img;
		this.author_name = author_name;
		this.cartoon_name = cartoon_name;
	}
	/**
	 * Leaves all seven fields null until setters are called.
	 */
	public MyInfoTime() {
		super();
	}
	public String getComic_height() {
		return comic_height;
	}
	public void setComic_height(String comic_height) {
		this.comic_height = comic_height;
	}
	
	
	
		

	
      

}
