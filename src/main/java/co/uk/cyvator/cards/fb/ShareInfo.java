package co.uk.cyvator.cards.fb;

import java.util.ArrayList;

/**
 * Describes one item to share. By default it is an IMAGE share with EVERYONE privacy and an empty
 * recipient list.
 */
public class ShareInfo 
{
	public enum UploadPoint{NONE,SUPERCARDS,S3};
	public enum Network{FACEBOOK,GOOGLE,EMAIL,UPLOADONLY};
	public enum ShareType{IMAGE,LINK};
	public enum SharePrivacy{USER,FRIENDS,EVERYONE};
	public String        _account; // which FB/gplus account to use
	public String _cardId; // source id in Supercards
	public String _message; // user message to appear with post
	public UploadPoint _uploadPoint; // where to upload files to
	public Network _network; // what sns network to post to 
	public String _linkURL; // the permanent supercards link
	public String _uploadURL; // the download link
	/**
	 * postLinkToSomeonesWall reads this list by targetIndex to pick target_id.
	 */
	public ArrayList<NameAndId>_to=new ArrayList<NameAndId>(); // users whose walls may be posted on
	public ShareType _shareType = ShareType.IMAGE;
	public SharePrivacy _sharePrivacy=SharePrivacy.EVERYONE;
	public static class NameAndId
	{
		public String _name;
		public String _id;
		public NameAndId(){}
		public NameAndId(String name,String id)
		{
			_name=name;_id=id;
		}
	}

}
