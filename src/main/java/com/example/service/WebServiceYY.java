/*
 * Calls a remote reading API with signed HTTP GET requests and turns its JSON replies into lists
 * of string-keyed maps, or into a token string. Each public method builds a query string with its
 * keys in alphabetical order plus a timestamp in seconds. It MD5-signs action, api, that query
 * with its separators stripped, version and a fixed key, and then opens the connection. On HTTP
 * 200 the body is read in full and decoded as UTF-8 by parseInfo, then passed to the matching
 * private Analysis method. A non-200 status, any exception or a reply state of "0" makes the
 * public method return null.
 */
package com.example.service;

import com.example.util.DataUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceYY {

	private static String IP = "203.0.113.10:8080";
	/**
	 * 获取 Article
	 */
	public static List<Map<String,Object>> getArticle(String type)
	{
		String  version = "vp";
		String  api = "Article";
		String  action = "Get";
		String  gender = "100";
		String  orderby = "0";
		String  page = "1";
		String  rows = "10";
		String size = "2";
		String status = "2";

		// Milliseconds divided by 1000 give whole seconds; once that value passes
		// Integer.MAX_VALUE, Integer.valueOf throws NumberFormatException, and because this runs
		// before the try block the exception reaches the caller.
		String timestamp = "" + Integer.valueOf(String.valueOf(new Date().getTime() / 1000));
		// Keys are in alphabetical order, and the signature below hashes them in exactly this
		// order, so adding or moving a parameter changes the sign.
		String params = "appid=APP_ID&gender=" + gender + "&orderby=" + orderby + "&page=" + page + "&rows=" + rows + "&secret=APP_SECRET&size=" + size + "&status="+status+"&timestamp=" + timestamp + "&type=" + type; //参数
		// Deleting every '&' and '=' joins keys and values. For example "appid=APP_ID&page=1"
		// becomes "appidAPP_IDpage1", and the source is then "actionGetapiArticle" + that text +
		// "versionvp" + "SIGN_KEY".
		String  signSource=("action" + action + "api" + api + params.replace("&","").replace("=","") + "version" + version +"SIGN_KEY");// 私密key
		String sig = DataUtil.getMD5Str(signSource);

		// Values go into the URL without encoding, so a type containing '&', '=' or spaces would
		// change the query that is sent.
		String url = "http://api.reader.example/api/"+version+"/"+api+"/"+action+"?"+params+"&sign="+sig;
		List<Map<String, Object>> list=null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL path = new URL(url);
			conn = (HttpURLConnection) path.openConnection();
			// Both limits are 3000 ms; a timeout throws and is caught below, so the caller gets
			// null.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			conn.setRequestMethod("GET");

			conn.setRequestProperty("Charset", "UTF-8");

			// Any status other than 200 returns null at once, and the finally block still
			// disconnects.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();

				list = AnalysisArticle(parseInfo(is));


			} else {

				return null;
			}


		} catch (Exception e) {
			// Network, timeout and JSON errors all end here as null, so callers cannot tell them
			// apart from a state of "0".
			e.printStackTrace();
			return null;

		}finally
		{
			// Runs on every exit path, including the early returns inside try.
			if (conn != null)
				conn.disconnect();

			// read() already closes the stream when it succeeds; this close covers the case where
			// reading threw partway.
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		
		return list;
	}
	/**
	 * Expects a top-level object with "state" and a "data" array, and builds one map per array
	 * element.
	 */
	private static ArrayList<Map<String, Object>>  AnalysisArticle(String jsonStr) throws JSONException
	{
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();

		String state = new JSONObject(jsonStr).get("state").toString();
		
		// "data" is parsed as an array before "state" is checked, so a reply whose data is not an
		// array throws even when state is "0"; the caller still returns null through its catch.
		JSONArray jsonArray = new JSONArray(new JSONObject(jsonStr).get("data").toString());
		
		
		if(state.equals("0"))
		{
			list =null;
		}
		else
		{
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("articleid", jsonObject.getString("articleid"));
				map.put("articlename", jsonObject.getString("articlename"));
				map.put("type", jsonObject.getString("type"));
				map.put("intro", jsonObject.getString("intro"));
				// Stores whatever DataUtil.returnBitMap gives for the image string, so this is the
				// only value in the map that may not be a String.
				map.put("image",  DataUtil.returnBitMap(jsonObject.getString("image")));
				
				list.add(map);
			}
		}


		return list;
	}
	/**
	 * 获取 articleChapter
	 */
	public static List<Map<String,Object>> getArticleChapter(String article)
	{
		// Same request pattern as getArticle, keyed by the article id instead of type and category
		// filters.
		String  version = "vp";
		String  api = "ArticleChapter";
		String  action = "Get";
		String  orderby = "1";
		String  page = "1";
		// Only page 1 is ever fetched, so chapters past 99999 rows are never requested.
		String  rows = "99999";
		
		String timestamp = "" + Integer.valueOf(String.valueOf(new Date().getTime() / 1000));
		String params = "appid=APP_ID&article="+article+"&orderby=" + orderby + "&page=" + page + "&rows=" + rows + "&secret=APP_SECRET&timestamp=" + timestamp; //参数
		String  signSource=("action" + action + "api" + api + params.replace("&","").replace("=","") + "version" + version +"SIGN_KEY");// 私密key
		String sig = DataUtil.getMD5Str(signSource);
		
		String url = "http://api.reader.example/api/"+version+"/"+api+"/"+action+"?"+params+"&sign="+sig;
		List<Map<String, Object>> list=null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL path = new URL(url);
			conn = (HttpURLConnection) path.openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			
			conn.setRequestProperty("Charset", "UTF-8");
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				
				list = AnalysisArticleChapter(parseInfo(is));
				
				
			} else {
				
				return null;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
			
		}finally
		{
			if (conn != null)
				conn.disconnect();
			
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return list;
	}
	/**
	 * Here "data" is an object whose "list" array holds the chapters; every field is trimmed
	 * before it is stored.
	 */
	private static ArrayList<Map<String, Object>> AnalysisArticleChapter(String jsonStr) throws JSONException
	{
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		String state = new JSONObject(jsonStr).get("state").toString();
		String data = new JSONObject(jsonStr).get("data").toString();
		// This must succeed before state is checked, so data has to be an object with a "list"
		// array whatever the state.
		JSONArray jsonArray = new JSONObject(data).getJSONArray("list");
		
		if(state.equals("0"))
		{
			list =null;
		}
		else
		{
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("articleid", jsonObject.getString("articleid").trim()) ;
				map.put("articlename", jsonObject.getString("articlename").trim()) ;
				map.put("chapterid", jsonObject.getString("chapterid").trim())  ;
				
				map.put("chaptername", jsonObject.getString("chaptername").trim())  ;
				map.put("chapterorder", jsonObject.getString("chapterorder").trim())  ;
				map.put("isfees", jsonObject.getString("isfees").trim())  ;
				
				map.put("updatetime", jsonObject.getString("updatetime").trim())  ;
				
				list.add(map);
				
			}
		}
		
		
		return list;
	}
	
	/**
	 * 获取 GetReader
	 */
	public static List<Map<String,Object>> getReader(String article,String chapter,String utoken )
	{
		String  version = "vp";
		String  api = "Reader";
		String  action = "Read";
		String  orders = "0";
		String  confirm = "0";
		
		String timestamp = "" + Integer.valueOf(String.valueOf(new Date().getTime() / 1000));
		// utoken is one of the signed parameters, so the token returned by getAuth enters both the
		// URL and the hash.
		String params = "appid=APP_ID&article="+article+"&chapter="+chapter+"&confirm="+confirm+"&orders="+orders+"&secret=APP_SECRET&timestamp=" + timestamp + "&utoken=" + utoken; //参数
		String  signSource=("action" + action + "api" + api + params.replace("&","").replace("=","") + "version" + version +"SIGN_KEY");// 私密key
		String sig = DataUtil.getMD5Str(signSource);
		String url = "http://api.reader.example/api/"+version+"/"+api+"/"+action+"?"+params+"&sign="+sig;
		List<Map<String, Object>> list=null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL path = new URL(url);
			conn = (HttpURLConnection) path.openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			
			conn.setRequestProperty("Charset", "UTF-8");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				list = AnalysisReader(parseInfo(is));
				
				
			} else {
				
				return null;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally
		{
			if (conn != null)
				conn.disconnect();
			
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return list;
	}
	
	/**
	 * Returns a list with exactly one map when state is not "0", because "data" here is a single
	 * object and not an array.
	 */
	private static ArrayList<Map<String, Object>> AnalysisReader(String jsonStr) throws JSONException
	{
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		
		String state = new JSONObject(jsonStr).get("state").toString();
		
		
		
		// Unlike the other parsers, "data" is only read after the state check, so a state-"0"
		// reply with any data shape yields null.
		if(state.equals("0"))
		{
			list = null;
		}
		else
		{
			JSONObject jsonObject = new JSONObject(new JSONObject(jsonStr).get("data").toString());
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("article", jsonObject.getString("article"));
				map.put("chapter", jsonObject.getString("chapter"));
				map.put("articlename", jsonObject.getString("articlename"));
				map.put("chaptername", jsonObject.getString("chaptername"));
				map.put("chapterorder", jsonObject.getString("chapterorder"));
				map.put("text", jsonObject.getString("text"));
				map.put("collection", jsonObject.getString("collection"));				
				list.add(map);
		}
		
		
		return list;
	}
	
	/**
	 * 获得 auth
	 */
	public static String getAuth( String mobile,String pass)
	{
		String  version = "vp";
		String  api = "Auth";
		String  action = "Mobile";
		String timestamp = "" + Integer.valueOf(String.valueOf(new Date().getTime() / 1000));
		String params =
				"appid=APP_ID&mobile=" + mobile + "&pass=" + pass + "&secret=APP_SECRET&timestamp=" + timestamp; 
		String query = "appid=APP_ID&mobile=" + DataUtil.urlEncode(mobile) + "&pass=" + DataUtil.urlEncode(pass) + "&secret=APP_SECRET&timestamp=" + timestamp; // URL 用编码后的值, 签名用原值

		String  signSource=("action" + action + "api" + api + params.replace("&","").replace("=","") + "version" + version +"SIGN_KEY");// 私密key


		String sig = DataUtil.getMD5Str(signSource);
		String url = "http://api.reader.example/api/"+version+"/"+api+"/"+action+"?"+query+"&sign="+sig;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL path = new URL(url);
			conn = (HttpURLConnection) path.openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			conn.setRequestMethod("GET");

			conn.setRequestProperty("Charset", "UTF-8");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				// Returning inside try still runs the finally block before the value reaches the
				// caller.
				return  AnalysisAuth(parseInfo(is));
			} else {

				return null;
			}


		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally
		{
			if (conn != null)
				conn.disconnect();

			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}
	/**
	 * Returns null for state "0"; otherwise it reads "utoken" from the "data" object, and a
	 * missing key throws JSONException.
	 */
	private static String AnalysisAuth(String jsonStr) throws JSONException
	{
		String result="";
		String state = new JSONObject(jsonStr).get("state").toString();

		if(state.equals("0"))
		{
			
			return null;
		}
		else
		{
			JSONObject jsonObject = new JSONObject(new JSONObject(jsonStr).get("data").toString());
			
			result = jsonObject.getString("utoken");
		}
		
		
		// The token passes through DataUtil.getString before it is returned.
		return DataUtil.getString(result);
	}
	
	/**
	 * 获取 getArticleCategory
	 */
	public static List<Map<String,Object>> getArticleCategory()
	{
		String  version = "vp";
		String  api = "ArticleCategory";
		String  action = "Get";
		String timestamp = "" + Integer.valueOf(String.valueOf(new Date().getTime() / 1000));

		// No filter parameters are sent, so the signature covers only appid, secret and timestamp.
		String params = "appid=APP_ID&secret=APP_SECRET&timestamp=" + timestamp; 

		String  signSource=("action" + action + "api" + api + params.replace("&","").replace("=","") + "version" + version +"SIGN_KEY");// 私密key

		String sig = DataUtil.getMD5Str(signSource);
		
		String url = "http://api.reader.example/api/"+version+"/"+api+"/"+action+"?"+params+"&sign="+sig;
		
		List<Map<String, Object>> list=null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			URL path = new URL(url);
			conn = (HttpURLConnection) path.openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(3000);
			// 连接设置获得数据流
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			
			conn.setRequestProperty("Charset", "UTF-8");
			
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				
				list = AnalysisArticleCategory(parseInfo(is));
				
				
			} else {
				
				return null;
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally
		{
			if (conn != null)
				conn.disconnect();
			
			if(is != null)
			{
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return list;
	}
	//解析 getArticleCategory
	private static ArrayList<Map<String, Object>> AnalysisArticleCategory(String jsonStr) throws JSONException
	{
		// Merges the "gender1" entries and then the "gender2" entries into one flat list of
		// id/name maps; nothing marks which group an entry came from, and duplicate ids are kept.
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
		
		String state = new JSONObject(jsonStr).get("state").toString();
		String data = new JSONObject(jsonStr).get("data").toString();
		
		// "gender1" must exist even when state is "0", or JSONException is thrown first.
		JSONArray jsonArray = new JSONObject(data).getJSONArray("gender1");
		
		
		if(state.equals("0"))
		{
			list = null;
		}
		else
		{
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				
				map.put("id", jsonObject.getString("id").trim());
				map.put("name", jsonObject.getString("name").trim());
				list.add(map);
			}
			
			// "gender2" is read only on the non-zero path, so a missing key fails only there.
			jsonArray = new JSONObject(data).getJSONArray("gender2");
			if(state.equals("0"))
			{
				list = null;
			}
			else
			{
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					
					map.put("id", jsonObject.getString("id").trim());
					map.put("name", jsonObject.getString("name").trim());
					list.add(map);
				}
			}
		}
		
		return list;
	}
	/**
	 * InputStream 类型转化
	 */
	public static byte[] read(InputStream inStream) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		// Copies in chunks of up to 1024 bytes until end of stream; an empty stream gives a
		// zero-length array.
		while ((len = inStream.read(buffer)) != -1)
		{
			bos.write(buffer, 0, len);
		}

		// Closes the caller's stream only after a full read; if read throws, the stream is left
		// open here.
		inStream.close(); 
		return bos.toByteArray();
	}

	private static String parseInfo(InputStream inStream) throws Exception
	{
		byte[] data = read(inStream);   
		// Always decodes as UTF-8, whatever charset the response declares.
		return new String(data,"UTF-8");
	}
}
