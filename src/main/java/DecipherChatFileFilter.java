/* The program's filter for chat conversations; the summaries use its owner's details */

public class DecipherChatFileFilter {
	/* The backup owner's own name and ID, either of which may be null */
	public static class SelfInfo {
		public String name;
		public String id;

		public SelfInfo(String name, String id) {
			this.name = name;
			this.id = id;
		}
	}
}
