/*
 * Implements the driver's MongoClient interface without any backing connection. Every query
 * method, from getDatabase through listDatabases, watch and getClusterDescription, returns null,
 * and close does nothing. The class holds no state, so instances are interchangeable and calls
 * need no order.
 */
package cn.dornetec.framework.core.util.db.jsondb.driver;

import com.mongodb.ClientSessionOptions;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.connection.ClusterDescription;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

public class DorneTecMongoClient implements MongoClient {


    @Override
    public MongoDatabase getDatabase(String databaseName) {
        // Returns null rather than a database, so a caller that chains getCollection on the result
        // gets a NullPointerException; no DorneTecMongoDatabase is built here.
        return null;
    }

    @Override
    public ClientSession startSession() {
        // Both startSession overloads return null, so any session later passed to the
        // session-taking overloads below is null as well.
        return null;
    }

    @Override
    public ClientSession startSession(ClientSessionOptions clientSessionOptions) {
        return null;
    }

    /**
     * There is nothing to release, so calling close any number of times, or before any other call,
     * has no effect.
     */
    @Override
    public void close() {

    }

    @Override
    public MongoIterable<String> listDatabaseNames() {
        return null;
    }

    @Override
    public MongoIterable<String> listDatabaseNames(ClientSession clientSession) {
        return null;
    }

    @Override
    public ListDatabasesIterable<Document> listDatabases() {
        return null;
    }

    @Override
    public ListDatabasesIterable<Document> listDatabases(ClientSession clientSession) {
        return null;
    }

    @Override
    public <TResult> ListDatabasesIterable<TResult> listDatabases(Class<TResult> resultClass) {
        return null;
    }

    @Override
    public <TResult> ListDatabasesIterable<TResult> listDatabases(ClientSession clientSession, Class<TResult> resultClass) {
        return null;
    }

    /**
     * Every watch overload returns null, with or without session, pipeline or result class, so
     * iterating the result throws a NullPointerException.
     */
    @Override
    public ChangeStreamIterable<Document> watch() {
        return null;
    }

    @Override
    public <TResult> ChangeStreamIterable<TResult> watch(Class<TResult> resultClass) {
        return null;
    }

    @Override
    public ChangeStreamIterable<Document> watch(List<? extends Bson> pipeline) {
        return null;
    }

    @Override
    public <TResult> ChangeStreamIterable<TResult> watch(List<? extends Bson> pipeline, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public ChangeStreamIterable<Document> watch(ClientSession clientSession) {
        return null;
    }

    @Override
    public <TResult> ChangeStreamIterable<TResult> watch(ClientSession clientSession, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public ChangeStreamIterable<Document> watch(ClientSession clientSession, List<? extends Bson> pipeline) {
        return null;
    }

    @Override
    public <TResult> ChangeStreamIterable<TResult> watch(ClientSession clientSession, List<? extends Bson> pipeline, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public ClusterDescription getClusterDescription() {
        // Returns null, so callers cannot read server or topology details from this client.
        return null;
    }
}
