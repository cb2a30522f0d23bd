/*
 * Contract for a data-access object that exposes its Mongo client, database, collection name and
 * document collection; MongoBaseDao below implements it.
 */
package cn.dornetec.framework.core.base;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

public interface IBaseDao<T> {
	public MongoDatabase getDB() throws Exception;
	public String getTableName()throws Exception;
	public MongoCollection<Document> getCollection() throws Exception;
	public MongoClient getMongoClient() throws Exception;

}
