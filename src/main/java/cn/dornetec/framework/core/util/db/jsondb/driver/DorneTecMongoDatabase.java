/*
 * Implements the driver's MongoDatabase interface, where only getCollection(String) does work: it
 * builds a fresh DorneTecMongoCollection that holds the requested name. Every other accessor,
 * with-copy, runCommand, listing, watch and aggregate method returns null. drop, createCollection
 * and createView do nothing. The class keeps no fields, so getName has no name to report and the
 * with-methods cannot return a configured copy.
 */
package cn.dornetec.framework.core.util.db.jsondb.driver;

import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.CreateViewOptions;

import java.util.List;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;

public class DorneTecMongoDatabase implements MongoDatabase {
    @Override
    public String getName() {
        // Returns null rather than a name, because the object keeps no name state.
        return null;
    }

    @Override
    public CodecRegistry getCodecRegistry() {
        return null;
    }

    @Override
    public ReadPreference getReadPreference() {
        return null;
    }

    @Override
    public WriteConcern getWriteConcern() {
        return null;
    }

    public ReadConcern getReadConcern() {
        return null;
    }

    @Override
    public MongoDatabase withCodecRegistry(CodecRegistry codecRegistry) {
        // Returns null instead of a copy, so a chain such as withCodecRegistry(r).getCollection(n)
        // throws a NullPointerException; withReadPreference, withWriteConcern and withReadConcern
        // behave the same way.
        return null;
    }

    @Override
    public MongoDatabase withReadPreference(ReadPreference readPreference) {
        return null;
    }

    @Override
    public MongoDatabase withWriteConcern(WriteConcern writeConcern) {
        return null;
    }

    public MongoDatabase withReadConcern(ReadConcern readConcern) {
        return null;
    }

    /**
     * Builds a new DorneTecMongoCollection on every call and sets its collectionName field
     * directly. Nothing is cached, so two calls with the same name give two distinct objects. The
     * name is stored as given, null or empty included, and nothing checks that such a collection
     * exists. Only collectionName is set here; no read preference, write concern or codec registry
     * is passed on.
     */
    @Override
    public MongoCollection<Document> getCollection(String collectionName) {
        DorneTecMongoCollection cloudMongoCollection = new DorneTecMongoCollection();
        // Writing the field directly requires collectionName to be accessible from this package,
        // so making that field private would break this method.
        cloudMongoCollection.collectionName = collectionName;
        return cloudMongoCollection;
    }

    @Override
    public <TDocument> MongoCollection<TDocument> getCollection(String collectionName, Class<TDocument> documentClass) {
        // The typed overload returns null, so a caller asking for a mapped document class gets
        // nothing; only the String-only overload above returns an object.
        return null;
    }

    @Override
    public org.bson.Document runCommand(Bson command) {
        // All eight runCommand overloads return null whatever the command, read preference or
        // session, and no command is sent.
        return null;
    }

    @Override
    public org.bson.Document runCommand(Bson command, ReadPreference readPreference) {
        return null;
    }

    @Override
    public <TResult> TResult runCommand(Bson command, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public <TResult> TResult runCommand(Bson command, ReadPreference readPreference, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public org.bson.Document runCommand(ClientSession clientSession, Bson command) {
        return null;
    }

    @Override
    public org.bson.Document runCommand(ClientSession clientSession, Bson command, ReadPreference readPreference) {
        return null;
    }

    @Override
    public <TResult> TResult runCommand(ClientSession clientSession, Bson command, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public <TResult> TResult runCommand(ClientSession clientSession, Bson command, ReadPreference readPreference, Class<TResult> resultClass) {
        return null;
    }

    /**
     * Both drop overloads return without doing anything, so no data is removed.
     */
    @Override
    public void drop() {

    }

    @Override
    public void drop(ClientSession clientSession) {

    }

    @Override
    public MongoIterable<String> listCollectionNames() {
        // The listing methods return null rather than an empty iterable, so a for-each over
        // listCollectionNames() throws a NullPointerException instead of running zero times.
        return null;
    }

    @Override
    public ListCollectionsIterable<org.bson.Document> listCollections() {
        return null;
    }

    @Override
    public <TResult> ListCollectionsIterable<TResult> listCollections(Class<TResult> resultClass) {
        return null;
    }

    @Override
    public MongoIterable<String> listCollectionNames(ClientSession clientSession) {
        return null;
    }

    @Override
    public ListCollectionsIterable<org.bson.Document> listCollections(ClientSession clientSession) {
        return null;
    }

    @Override
    public <TResult> ListCollectionsIterable<TResult> listCollections(ClientSession clientSession, Class<TResult> resultClass) {
        return null;
    }

    /**
     * The four createCollection overloads ignore their name, options and session; a later
     * getCollection with that name still only wraps the name.
     */
    @Override
    public void createCollection(String collectionName) {

    }

    @Override
    public void createCollection(String collectionName, CreateCollectionOptions createCollectionOptions) {

    }

    @Override
    public void createCollection(ClientSession clientSession, String collectionName) {

    }

    @Override
    public void createCollection(ClientSession clientSession, String collectionName, CreateCollectionOptions createCollectionOptions) {

    }

    /**
     * The createView overloads likewise ignore the view name, source, pipeline and options, and
     * create nothing.
     */
    @Override
    public void createView(String viewName, String viewOn, List<? extends Bson> pipeline) {

    }

    @Override
    public void createView(String viewName, String viewOn, List<? extends Bson> pipeline, CreateViewOptions createViewOptions) {

    }

    @Override
    public void createView(ClientSession clientSession, String viewName, String viewOn, List<? extends Bson> pipeline) {

    }

    @Override
    public void createView(ClientSession clientSession, String viewName, String viewOn, List<? extends Bson> pipeline, CreateViewOptions createViewOptions) {

    }

    @Override
    public ChangeStreamIterable<org.bson.Document> watch() {
        return null;
    }

    @Override
    public <TResult> ChangeStreamIterable<TResult> watch(Class<TResult> resultClass) {
        return null;
    }

    @Override
    public ChangeStreamIterable<org.bson.Document> watch(List<? extends Bson> pipeline) {
        return null;
    }

    @Override
    public <TResult> ChangeStreamIterable<TResult> watch(List<? extends Bson> pipeline, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public ChangeStreamIterable<org.bson.Document> watch(ClientSession clientSession) {
        return null;
    }

    @Override
    public <TResult> ChangeStreamIterable<TResult> watch(ClientSession clientSession, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public ChangeStreamIterable<org.bson.Document> watch(ClientSession clientSession, List<? extends Bson> pipeline) {
        return null;
    }

    @Override
    public <TResult> ChangeStreamIterable<TResult> watch(ClientSession clientSession, List<? extends Bson> pipeline, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public AggregateIterable<org.bson.Document> aggregate(List<? extends Bson> pipeline) {
        // Every aggregate overload returns null and runs no pipeline, whatever stages are passed.
        return null;
    }

    @Override
    public <TResult> AggregateIterable<TResult> aggregate(List<? extends Bson> pipeline, Class<TResult> resultClass) {
        return null;
    }

    @Override
    public AggregateIterable<org.bson.Document> aggregate(ClientSession clientSession, List<? extends Bson> pipeline) {
        return null;
    }

    @Override
    public <TResult> AggregateIterable<TResult> aggregate(ClientSession clientSession, List<? extends Bson> pipeline, Class<TResult> resultClass) {
        return null;
    }
}
